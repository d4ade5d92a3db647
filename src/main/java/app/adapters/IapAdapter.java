/*
 * Lists in-app products from the billing library, showing a name, description, formatted price and
 * promo image for each. The image URL is picked by product id from NovelConfig, one path segment
 * is removed from it, and Picasso loads the result. setProducts replaces the whole list and
 * redraws it.
 */
package app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.apps.trudio.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import app.util.NovelConfig;
import com.squareup.picasso.Callback;

public class IapAdapter extends RecyclerView.Adapter
{
    private List<ProductDetails> products;
    public Context context;
    public IapAdapter(Context context, List purchases) {

        this.context = context;
        this.products = purchases;
    }
    @Override
    public IapAdapter.ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View librarylayout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_iap, parent, false);
        return new ProductViewHolder(librarylayout);
    }
    public void bindProduct(ProductViewHolder holder, int position)
    {
        ProductDetails skuDetail=products.get(position);
        String title=skuDetail.getTitle();
        // The name is the title up to the first "(", so "Remove ads (App)" becomes "Remove ads "
        // with the trailing space kept. A title without "(" would make substring throw.
        holder.name.setText(title.substring(0,title.indexOf("(")));
        holder.description.setText(skuDetail.getDescription());
        // Expects one-time products, since the price is read from their one-time purchase offer
        // details.
        holder.price.setText(skuDetail.getOneTimePurchaseOfferDetails().getFormattedPrice());
        String imgUrl=NovelConfig.urlIapNoAdsYearly;
        Log.d("skulist",skuDetail.getProductId());
        // Unknown ids fall back to the same yearly image as the first case.
        switch (skuDetail.getProductId()){
            case "com.truyenaudiocv.1_nam_tat_quang_cao":
                imgUrl=NovelConfig.urlIapNoAdsYearly;
                break;
            case "com.truyenaudiocv.1000_luot_tai":
                imgUrl=NovelConfig.urlIapDownload1000;
                break;
            case "com.truyenaudiocv.3_yeu_cau_vip":
                imgUrl=NovelConfig.urlIapRequest3More;
                break;
            case "com.truyenaudiocv.1000_giong_doc_tuy_chon":
                imgUrl=NovelConfig.urlIapOptionalVoices;
                break;
            default:
                imgUrl=NovelConfig.urlIapNoAdsYearly;
        }
        // Replace the path in the imgUrl
        String modifiedUrl = imgUrl.replace("api-app/", "");
        // fit() waits until the image view is measured and then scales the picture to its bounds.
        // A failed load is only logged, together with the URL that was tried.
        Picasso.get()
                .load(modifiedUrl)
                .fit()
                .placeholder(R.mipmap.app_icon)
                .into(holder.promoImage,new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e("Picasso", "Error loading image: " + modifiedUrl, e);
                    }
                });

    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    public void setProducts(List updatedProducts)
    {
        products=updatedProducts;
        notifyDataSetChanged();
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindProduct((ProductViewHolder)holder,position);
    }

    @Override
    public int getItemCount() {

        // A null list, as after setProducts(null), shows no rows.
        if (products != null) {
            return products.size();
        }
        return 0;
    }
    public class ProductViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView description;
        TextView price;
        ImageView promoImage;
        public ProductViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.textView_iap_name);
            description = view.findViewById(R.id.textView_iap_des);
            price = view.findViewById(R.id.textView_iap_price);
            promoImage = view.findViewById(R.id.imageView_imagePromo);
        }
    }
}
