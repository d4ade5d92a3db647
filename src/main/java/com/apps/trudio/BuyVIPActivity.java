/*
 * Runs the Play Billing flow for this screen. onCreate builds the list and connects the
 * BillingClient; a successful connection queries the four product ids, and the returned details
 * replace the adapter's list on the UI thread. A tap maps its row position to a product and
 * launches the purchase. The result arrives in onPurchasesUpdated, which stores the token of each
 * purchased item and posts it from a background thread, then toasts the server's label or the
 * error. The products list is shared between the query callback and the tap handler, so a tap
 * before the query returns finds it empty and does nothing.
 */
package com.apps.trudio;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.adapters.IapAdapter;
import app.util.ApiHelper;
import app.util.NovelConfig;
import app.util.NovelDatabaseHelper;
import app.util.RecyclerItemClickListener;

/**
 * Buy VIP: lists the in-app products through IapAdapter and starts the purchase of a tapped one.
 * A completed purchase is posted with the stored cookie to NovelConfig.urlIapProgress, whose reply
 * is shown, and keeps its token, which the next login sends to the server (token_iap).
 */
public class BuyVIPActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    // The product ids IapAdapter picks its promo images for.
    private static final String[] PRODUCT_IDS = {
            "com.truyenaudiocv.1_nam_tat_quang_cao",
            "com.truyenaudiocv.1000_luot_tai",
            "com.truyenaudiocv.3_yeu_cau_vip",
            "com.truyenaudiocv.1000_giong_doc_tuy_chon"};

    private BillingClient billingClient;
    private IapAdapter adapter;
    /**
     * Starts empty and is replaced, not filled, when the details arrive; buy indexes into it by
     * tapped row position.
     */
    private List<ProductDetails> products = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new IapAdapter(this, products);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, (view, position) -> buy(position)));
        setContentView(recyclerView);

        // enablePendingPurchases lets a purchase finish later. Such a purchase arrives in a state
        // other than PURCHASED, so it counts as unpaid below.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any other setup result leaves the list empty, and a lost connection is not
                // reconnected.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    queryProducts();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void queryProducts() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String id : PRODUCT_IDS)
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        // The billing callback may run off the main thread, so swapping the list is posted to the
        // UI thread.
        billingClient.queryProductDetailsAsync(params, (billingResult, list) -> runOnUiThread(() -> {
            // A failed query or a null list keeps the previous products.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                products = new ArrayList<>(list);
                adapter.setProducts(products);
            }
        }));
    }

    private void buy(int position) {
        // Ignores taps that land before the products load or outside the list.
        if (position < 0 || position >= products.size())
            return;
        BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(products.get(position))
                .build();
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productParams))
                .build();
        billingClient.launchBillingFlow(this, flowParams);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        boolean paid = false;
        // Only purchases already in the PURCHASED state count; a cancelled flow, an error or a
        // pending purchase falls through to the unpaid toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // The token is saved before the server call, so it stays stored even if
                    // posting it fails.
                    new NovelDatabaseHelper(this).setPurchaseToken(purchase.getPurchaseToken());
                    sendPurchase(purchase);
                    paid = true;
                }
            }
        }
        if (!paid)
            runOnUiThread(() -> Toast.makeText(this, "Chưa thanh toán", Toast.LENGTH_LONG).show());
    }

    private void sendPurchase(Purchase purchase) {
        String cookie = new NovelDatabaseHelper(this).getCookie();
        new Thread(() -> {
            String message;
            try {
                JSONObject params = new JSONObject();
                // Only the purchase's first product id is sent; each flow started by buy holds a
                // single product.
                params.put("productId", purchase.getProducts().get(0));
                params.put("purchaseToken", purchase.getPurchaseToken());
                params.put("cookie", cookie);
                // This runs on the worker thread. Any failure while building, sending or parsing
                // becomes an "Exception: ..." toast instead of ending the thread silently.
                message = ApiHelper.parseResponse(ApiHelper.sendPostWithCookies(NovelConfig.urlIapProgress, params))
                        .getLabel();
            } catch (Exception e) {
                message = "Exception: " + e.getMessage();
            }
            // Copied into a final local because the lambda below cannot capture the reassigned
            // message variable.
            String reply = message;
            runOnUiThread(() -> Toast.makeText(this, reply, Toast.LENGTH_LONG).show());
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the billing connection so it does not outlive the activity.
        if (billingClient != null)
            billingClient.endConnection();
    }
}
