// Stand-in for Google Play Billing.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
  void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}
