// Stand-in for Google Play Billing.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
  private static final int PURCHASED = 1;
  private final String product;
  private final String token;

  Purchase(String product, String token) {
    this.product = product;
    this.token = token;
  }

  public List<String> getProducts() {
    return Collections.singletonList(product);
  }

  public String getPurchaseToken() {
    return token;
  }

  /**
   * Always PURCHASED; the library can also report PENDING.
   */
  public int getPurchaseState() {
    return PURCHASED;
  }
}
