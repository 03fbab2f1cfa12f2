// Stand-in for Google Play Billing.
package com.android.billingclient.api;

public class ProductDetails {
  private final String id;
  private final OneTimePurchaseOfferDetails offer;

  ProductDetails(String id, String price) {
    this.id = id;
    // The offer token is the product id, not Google Play's opaque token.
    offer = new OneTimePurchaseOfferDetails(price, id);
  }

  public String getProductId() {
    return id;
  }

  public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
    return offer;
  }

  public static class OneTimePurchaseOfferDetails {
    private final String price;
    private final String token;

    OneTimePurchaseOfferDetails(String price, String token) {
      this.price = price;
      this.token = token;
    }

    public String getFormattedPrice() {
      return price;
    }

    public String getOfferToken() {
      return token;
    }
  }
}
