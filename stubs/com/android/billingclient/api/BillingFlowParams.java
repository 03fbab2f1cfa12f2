// Stand-in for Google Play Billing.
package com.android.billingclient.api;

import java.util.List;

/** Its own builder, as is ProductDetailsParams. */
public class BillingFlowParams {
  List<ProductDetailsParams> products;

  public static BillingFlowParams newBuilder() {
    return new BillingFlowParams();
  }

  /**
   * Ignores the account id, which the library passes to Google Play with the purchase.
   */
  public BillingFlowParams setObfuscatedAccountId(String account) {
    return this;
  }

  public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> products) {
    this.products = products;
    return this;
  }

  public BillingFlowParams build() {
    return this;
  }

  public static class ProductDetailsParams {
    ProductDetails details;

    public static ProductDetailsParams newBuilder() {
      return new ProductDetailsParams();
    }

    public ProductDetailsParams setProductDetails(ProductDetails details) {
      this.details = details;
      return this;
    }

    public ProductDetailsParams setOfferToken(String token) {
      return this;
    }

    public ProductDetailsParams build() {
      return this;
    }
  }
}
