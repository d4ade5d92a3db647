// Stand-in for Play Billing's ProductDetails (com.android.billingclient.api): a one-time product
// the BillingClient stand-in lists, with a stand-in title ("Name (Trudio)", as store titles carry
// the app name), description and price.
package com.android.billingclient.api;

public final class ProductDetails {

    private final String productId;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails =
            new OneTimePurchaseOfferDetails("0,00 US$");

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        String name = productId.substring(productId.lastIndexOf('.') + 1).replace('_', ' ');
        return name + " (Trudio)";
    }

    public String getDescription() {
        return "Stand-in product " + productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {

        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
