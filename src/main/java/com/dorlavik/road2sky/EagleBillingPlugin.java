/*
 * Connects the web layer to Google Play Billing for a single in-app product. Every plugin method
 * first goes through connect, which builds one shared BillingClient on the UI thread and runs the
 * requested action only once the client is ready. getProduct and purchase then look up the product
 * details through product. purchase parks its JS call in purchaseCall until Play reports the
 * outcome to the updated listener. restore lists the purchases the user owns, and both purchase
 * and restore shape their results through purchaseData, while handleOnDestroy settles any open
 * purchase and ends the connection.
 */
package com.dorlavik.road2sky;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

@CapacitorPlugin(name = "EagleBilling")
public class EagleBillingPlugin extends Plugin {
  /**
   * This is the only product id that is queried, and the only one whose purchases are reported
   * back to JS.
   */
  private static final String PRODUCT = "eagle_jet_access";
  private BillingClient billing;
  /**
   * Holds the JS call between launchBillingFlow and the listener callback; while it is non-null, a
   * new purchase is rejected.
   */
  private PluginCall purchaseCall;
  /**
   * True while startConnection is outstanding, so that concurrent calls do not start a second
   * connection; it is cleared when setup finishes or the service disconnects.
   */
  private boolean connecting;

  private void connect(PluginCall call, Runnable action) {
    // The client is created, and the ready and connecting flags are checked, on the UI thread.
    getActivity().runOnUiThread(() -> {
      // The client is built once and reused; handleOnDestroy nulls it, so the next call builds a
      // fresh one.
      if (billing == null) {
        billing = BillingClient
          .newBuilder(getContext())
          .setListener(this::updated)
          .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
          )
          .enableAutoServiceReconnection()
          .build();
      }
      if (billing.isReady()) {
        action.run();
        return;
      }
      // A call that arrives during setup is rejected, not queued; only the action of the call that
      // started the connection runs once setup ends.
      if (connecting) {
        call.reject("Google Play is connecting. Try again shortly.");
        return;
      }
      connecting = true;
      billing.startConnection(
        new BillingClientStateListener() {
          @Override
          public void onBillingSetupFinished(BillingResult result) {
            connecting = false;
            // Any response code other than OK rejects the call with that code, for example "Google
            // Play Billing is unavailable (3).".
            if (result.getResponseCode() == BillingResponseCode.OK) {
              action.run();
              return;
            }
            call.reject(
              "Google Play Billing is unavailable (" +
                result.getResponseCode() +
                ")."
            );
          }

          @Override
          public void onBillingServiceDisconnected() {
            // A disconnect only clears the flag and does not reject the call that is waiting.
            connecting = false;
          }
        }
      );
    });
  }

  /**
   * Purchases that do not list PRODUCT are dropped, and a null list yields {"purchases": []}.
   */
  private JSObject purchaseData(List<Purchase> purchases) {
    JSArray list = new JSArray();
    if (purchases != null) {
      for (Purchase item : purchases) {
        if (!item.getProducts().contains(PRODUCT)) continue;
        JSObject entry = new JSObject();
        entry.put("products", new JSArray(item.getProducts()));
        entry.put("token", item.getPurchaseToken());
        entry.put("state", item.getPurchaseState());
        list.put(entry);
      }
    }
    JSObject result = new JSObject();
    result.put("purchases", list);
    return result;
  }

  private void updated(BillingResult result, List<Purchase> purchases) {
    // The call is taken and cleared before branching, so it is settled once; updates that arrive
    // with no call waiting, including purchases not started here, are ignored.
    PluginCall call = purchaseCall;
    purchaseCall = null;
    if (call == null) return;
    if (result.getResponseCode() == BillingResponseCode.OK) {
      // The resolved list can be empty if Play reported only other products.
      call.resolve(purchaseData(purchases));
      return;
    }
    if (result.getResponseCode() == BillingResponseCode.USER_CANCELED) {
      call.reject("Purchase cancelled. You have not unlocked the jet.");
      return;
    }
    if (result.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
      call.reject("You already own this item. Use Restore purchases.");
      return;
    }
    call.reject(
      "Google Play purchase could not finish (" +
        result.getResponseCode() +
        ")."
    );
  }

  /**
   * This uses billing directly, so it must run inside a connect action, after the client is ready.
   */
  private void product(PluginCall call, Consumer<ProductDetails> found) {
    QueryProductDetailsParams params = QueryProductDetailsParams
      .newBuilder()
      .setProductList(
        Collections.singletonList(
          QueryProductDetailsParams.Product
            .newBuilder()
            .setProductId(PRODUCT)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        )
      )
      .build();
    billing.queryProductDetailsAsync(
      params,
      (result, details) -> {
        // A failed query and an empty product list both reject with the same message; otherwise
        // only the first product details entry is used.
        if (
          result.getResponseCode() != BillingResponseCode.OK ||
          details.getProductDetailsList().isEmpty()
        ) {
          call.reject(
            "Jet access is not available in Google Play yet. The product must be active for this test release."
          );
          return;
        }
        found.accept(details.getProductDetailsList().get(0));
      }
    );
  }

  @PluginMethod
  public void getProduct(PluginCall call) {
    connect(
      call,
      () ->
        product(
          call,
          details -> {
            ProductDetails.OneTimePurchaseOfferDetails offer =
              details.getOneTimePurchaseOfferDetails();
            if (offer == null) {
              call.reject("No jet purchase offer is available.");
              return;
            }
            // This resolves to a shape like {price: "<formatted price>", productId:
            // "eagle_jet_access"}.
            JSObject price = new JSObject();
            price.put("price", offer.getFormattedPrice());
            price.put("productId", PRODUCT);
            call.resolve(price);
          }
        )
    );
  }

  @PluginMethod
  public void purchase(PluginCall call) {
    String account = call.getString("accountId");
    // The account id must be a 64-character lowercase hex hash
    if (account == null || !account.matches("[a-f0-9]{64}")) {
      call.reject("Sign in before purchasing.");
      return;
    }
    connect(
      call,
      () ->
        product(
          call,
          details ->
            getActivity().runOnUiThread(() -> {
              // updated has room for only one waiting call, so only one purchase may be open at a
              // time.
              if (purchaseCall != null) {
                call.reject("A purchase is already in progress.");
                return;
              }
              ProductDetails.OneTimePurchaseOfferDetails offer =
                details.getOneTimePurchaseOfferDetails();
              if (offer == null) {
                call.reject("No purchase offer is available.");
                return;
              }
              var item = BillingFlowParams.ProductDetailsParams
                .newBuilder()
                .setProductDetails(details)
                .setOfferToken(offer.getOfferToken())
                .build();
              var params = BillingFlowParams
                .newBuilder()
                .setObfuscatedAccountId(account)
                .setProductDetailsParamsList(Collections.singletonList(item))
                .build();
              // This must be set before launching so that the listener can find the call; it is
              // cleared again if the flow fails to open, so later purchases are not blocked.
              purchaseCall = call;
              BillingResult opened = billing.launchBillingFlow(
                getActivity(),
                params
              );
              if (opened.getResponseCode() != BillingResponseCode.OK) {
                purchaseCall = null;
                call.reject(
                  "Google Play purchase could not open (" +
                    opened.getResponseCode() +
                    ")."
                );
              }
            })
        )
    );
  }

  @PluginMethod
  public void restore(PluginCall call) {
    connect(
      call,
      () -> {
        QueryPurchasesParams params = QueryPurchasesParams
          .newBuilder()
          .setProductType(BillingClient.ProductType.INAPP)
          .build();
        // This returns in-app purchases that Play currently reports as owned, in the same shape as
        // a completed purchase.
        billing.queryPurchasesAsync(
          params,
          (result, purchases) -> {
            if (result.getResponseCode() != BillingResponseCode.OK) {
              call.reject("Google Play purchases could not be restored. Try again.");
              return;
            }
            call.resolve(purchaseData(purchases));
          }
        );
      }
    );
  }

  @Override
  protected void handleOnDestroy() {
    // A purchase still waiting on Play is rejected so that the JS promise does not hang.
    if (purchaseCall != null) {
      purchaseCall.reject("Purchase interrupted. Reopen the app and restore purchases.");
      purchaseCall = null;
    }
    if (billing != null) {
      // Nulling the client after ending it makes connect build a new one on the next call.
      billing.endConnection();
      billing = null;
    }
    super.handleOnDestroy();
  }
}
