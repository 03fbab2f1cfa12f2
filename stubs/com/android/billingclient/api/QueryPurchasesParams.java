// Stand-in for Google Play Billing.
package com.android.billingclient.api;

/** Its own builder. */
public class QueryPurchasesParams {
  public static QueryPurchasesParams newBuilder() {
    return new QueryPurchasesParams();
  }

  public QueryPurchasesParams setProductType(String type) {
    return this;
  }

  public QueryPurchasesParams build() {
    return this;
  }
}
