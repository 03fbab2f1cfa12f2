// Stand-in for Google Play Billing.
package com.android.billingclient.api;

/** Its own builder. */
public class PendingPurchasesParams {
  public static PendingPurchasesParams newBuilder() {
    return new PendingPurchasesParams();
  }

  public PendingPurchasesParams enableOneTimeProducts() {
    return this;
  }

  public PendingPurchasesParams build() {
    return this;
  }
}
