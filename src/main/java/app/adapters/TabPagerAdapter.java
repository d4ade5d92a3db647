/*
 * Feeds a fragment pager from two parallel lists, fragments and tab titles, which addFragment
 * fills together so that index i in one matches index i in the other. The nested
 * ChapterContentAdapter shows one chapter as a list. Its row 0 is a header with the cover image
 * and an optional native ad, and one row per paragraph follows. Its setters replace the content,
 * ad, text size or color and redraw the list. The paragraph index is the adapter position minus
 * one.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentStatePagerAdapter;

import com.apps.trudio.R;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import com.squareup.picasso.Callback;

public class TabPagerAdapter extends FragmentStatePagerAdapter
{
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabPagerAdapter(@NonNull FragmentManager fm, int behavior) {
        // The behavior flag is passed straight to the base class, which uses it to decide which
        // fragment is resumed.
        super(fm, behavior);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Returns the same stored instance each time rather than creating a new fragment.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    public void addFragment(Fragment fragment, String title) {
        // No change is notified here, so tabs added after the pager is attached appear only once
        // the caller calls notifyDataSetChanged.
        fragments.add(fragment);
        titles.add(title);
    }

    public static class ChapterContentAdapter extends RecyclerView.Adapter {

        /**
         * Passed to TextView.setTextSize, which reads the value as scaled pixels (sp).
         */
        private int textSize = 16; // Default text size
        private int textColor = Color.WHITE; // Default text color
        private List<String> items = new ArrayList<>(); // Default empty list
        private final Context context;
        private NativeAd nativeAd;
        private String coverUrl;

        public ChapterContentAdapter(Context context) {
            this.context = context;
        }

        // Set paragraphs to be displayed
        public void setContent(List<String> paragraphs,String url) {
            // Keeps the given list itself. The full refresh redraws both the paragraphs and the
            // header cover.
            this.items = paragraphs;
            this.coverUrl=url;
            notifyDataSetChanged(); // Notify the adapter to update the UI
        }
        public void setNativeAd(NativeAd nativeAd) {
            this.nativeAd = nativeAd;
            // Only the header row holds the ad, so only row 0 is redrawn.
            this.notifyItemChanged(0);
        }
        // Set text size dynamically
        public void setTextSize(int textSize) {
            this.textSize = textSize;
            // A full refresh is needed because every paragraph row applies the size when it is
            // bound.
            notifyDataSetChanged();
        }

        // Set text color dynamically
        public void setTextColor(int textColor) {
            this.textColor = textColor;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // For example, three paragraphs give four rows: the header at 0 and the paragraphs at
            // 1 to 3.
            return items.size() + 1; // +1 for header view
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0; // Header view type
            } else {
                return 1; // Item view type
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                // Inflate header layout
                View headerView = LayoutInflater.from(context).inflate(R.layout.item_chapter_header, parent, false);
                return new CoverViewHolder(headerView);
            } else {
                // Inflate item layout
                View itemView = LayoutInflater.from(context).inflate(R.layout.item_paragraph, parent, false);
                return new ParagraphViewHolder(itemView);
            }
        }
        static String getCoverUrl(ChapterContentAdapter adapter)
        {
            return adapter.coverUrl;
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder.getItemViewType()==0)
            {
                CoverViewHolder coverViewHolder=(CoverViewHolder)holder;
                // With no URL, the cover view is left as it was.
                if (coverUrl != null && !coverUrl.isEmpty()) {
                    Picasso.get()
                            .load(coverUrl)
                            .into(coverViewHolder.cover,new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(Exception e) {
                                    Log.e("Picasso", "Error loading image: " + getCoverUrl(ChapterContentAdapter.this), e);
                                }
                            });
                }
                // When no ad is set, the container's visibility is not changed here.
                if(nativeAd!=null)
                {
                    // A new ad view is built on every header bind; removeAllViews below makes sure
                    // only this one stays in the container.
                    NativeAdView adView = (NativeAdView) LayoutInflater.from(context)
                            .inflate(R.layout.ad_native_medium, null);
                    populateNativeAd(nativeAd, adView);

                    coverViewHolder.adContainer.removeAllViews();
                    coverViewHolder.adContainer.addView(adView);
                    coverViewHolder.adContainer.setVisibility(View.VISIBLE);
                }
            }
            else if(holder.getItemViewType()==1)
            {
                ParagraphViewHolder paragraphViewHolder=(ParagraphViewHolder)holder;
                // Row 1 shows paragraph 0 because of the header. Size and color are set on every
                // bind so that a recycled row picks up the latest values.
                paragraphViewHolder.paragraph.setText(items.get(position-1));
                paragraphViewHolder.paragraph.setTextSize(textSize);
                paragraphViewHolder.paragraph.setTextColor(textColor);
            }
            else
            {
                ParagraphViewHolder paragraphViewHolder=(ParagraphViewHolder)holder;
                paragraphViewHolder.paragraph.setText(items.get(position-1));
            }
        }

        // ViewHolder for the item view
        public static class ParagraphViewHolder extends RecyclerView.ViewHolder {
            TextView paragraph;
            public ParagraphViewHolder(View view) {
                super(view);
                paragraph = view.findViewById(R.id.paragraph_text);
            }
        }
        public static class CoverViewHolder extends RecyclerView.ViewHolder {
            ImageView cover;
            FrameLayout adContainer;
            public CoverViewHolder(View view) {
                super(view);
                cover = view.findViewById(R.id.imageView_bookCover);
                adContainer=view.findViewById(R.id.native_ad_container);
            }
        }
        /**
         * Each asset view is registered with the ad view before its content is filled, and
         * setNativeAd is called last, after every registered view is populated. The casts require
         * the ad layout to use TextViews for the headline, body and advertiser, a Button for the
         * call to action and an ImageView for the icon.
         */
        private void populateNativeAd(NativeAd nativeAd, NativeAdView adView) {
            adView.setMediaView(adView.findViewById(R.id.ad_media));
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_app_icon));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

            // Set the headline
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

            // Set MediaView content
            adView.getMediaView().setMediaContent(nativeAd.getMediaContent());

// Set body
            if (nativeAd.getBody() == null) {
                // Missing optional parts are hidden with INVISIBLE, which keeps their space,
                // except the icon, which uses GONE and collapses.
                adView.getBodyView().setVisibility(View.INVISIBLE);
            } else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            }

// Set CTA button text
            if (nativeAd.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            }

// Set icon image
            if (nativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

// Set advertiser
            if (nativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }

// Set the NativeAd object to the NativeAdView
            adView.setNativeAd(nativeAd);
        }
    }
}
