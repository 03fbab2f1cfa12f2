// Stand-in for Google Play Billing.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Its own builder. Callbacks come on the main thread. The store lists the products of
 * catalogue.properties (product id = formatted price) and keeps what the account owns for the
 * process; the buyer cancels every purchase flow unless a test sets paid.
 */
public class BillingClient {
  static final Properties catalogue = new Properties();
  static final Map<String, Purchase> owned = new LinkedHashMap<>();
  /** Only test code sets this: the buyer pays in the purchase flow. */
  static boolean paid;

  static {
    try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.properties")) {
      catalogue.load(in);
    } catch (IOException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private final Handler main = new Handler(Looper.getMainLooper());
  private PurchasesUpdatedListener listener;
  private boolean ready;

  public interface BillingResponseCode {
    int OK = 0;
    int USER_CANCELED = 1;
    int ITEM_ALREADY_OWNED = 7;
  }

  public interface ProductType {
    String INAPP = "inapp";
  }

  /**
   * Returns the client itself and ignores the context, where the library returns a
   * BillingClient.Builder.
   */
  public static BillingClient newBuilder(Context context) {
    return new BillingClient();
  }

  public BillingClient setListener(PurchasesUpdatedListener listener) {
    this.listener = listener;
    return this;
  }

  public BillingClient enablePendingPurchases(PendingPurchasesParams params) {
    return this;
  }

  public BillingClient enableAutoServiceReconnection() {
    return this;
  }

  public BillingClient build() {
    return this;
  }

  public boolean isReady() {
    return ready;
  }

  /**
   * Reports OK on the next main-looper turn without reaching any Play service, and this stub never
   * calls onBillingServiceDisconnected.
   */
  public void startConnection(BillingClientStateListener state) {
    main.post(() -> {
      ready = true;
      state.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    });
  }

  public void endConnection() {
    ready = false;
  }

  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener answer) {
    List<ProductDetails> found = new ArrayList<>();
    for (QueryProductDetailsParams.Product product : params.products) {
      String price = catalogue.getProperty(product.id);
      if (price != null) found.add(new ProductDetails(product.id, price));
    }
    main.post(() -> answer.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(found)));
  }

  /** Opens the flow; the buyer answers it a second later. */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    String product = params.products.get(0).details.getProductId();
    // No purchase screen opens, unlike the library: after 1000 ms this answers ITEM_ALREADY_OWNED,
    // USER_CANCELED unless paid is set, or OK with a newly owned purchase.
    main.postDelayed(() -> {
      if (owned.containsKey(product)) {
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null);
      } else if (!paid) {
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
      } else {
        Purchase purchase = new Purchase(product, UUID.randomUUID().toString());
        owned.put(product, purchase);
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
      }
    }, 1000);
    return new BillingResult(BillingResponseCode.OK);
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
    List<Purchase> purchases = new ArrayList<>(owned.values());
    main.post(() -> answer.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
  }
}
