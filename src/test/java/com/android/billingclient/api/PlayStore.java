package com.android.billingclient.api;

import java.util.Properties;

/** Test-only control of the Google Play Billing stand-in: the only code that makes the buyer pay. */
public final class PlayStore {
  private static final Properties LISTED = (Properties) BillingClient.catalogue.clone();

  public static void reset() {
    BillingClient.paid = false;
    BillingClient.owned.clear();
    BillingClient.catalogue.putAll(LISTED);
  }

  public static void buyerPays() {
    BillingClient.paid = true;
  }

  public static void unlist(String product) {
    BillingClient.catalogue.remove(product);
  }
}
