/*
 * Wraps a Play Billing client for one-time products: startSetup connects it, queryInventoryAsync
 * lists owned purchases, launchPurchaseFlow looks up one product and opens the purchase screen,
 * and consumeAsync consumes a purchase by its token. Library results pass through toResult, and
 * raw purchases become Purchase objects only after verify accepts their signature. The listener
 * given to launchPurchaseFlow is kept in a field until onPurchasesUpdated reports the outcome, so
 * only one flow's listener is held at a time. dispose ends the connection and drops that listener.
 */
package com.badlogic.gdx.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.List;

/**
 * In-app purchases of one-time products over Play Billing. Every purchase handed on has passed
 * the signature check against the app's public key.
 */
public class BillingHelper implements PurchasesUpdatedListener {
    private static final String TAG = "BillingHelper";

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    /**
     * Base64 X.509 encoding of the RSA key, decoded on every verify call, so a malformed key makes
     * every purchase fail verification instead of failing at construction.
     */
    private final String base64PublicKey;
    private final BillingClient client;
    private boolean debugLog = false;
    // The purchase flow in progress: its request code and listener
    private int requestCode = -1;
    private PurchaseListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey) {
        this.base64PublicKey = base64PublicKey;
        // This object is the client's purchases-updated listener, so the outcome of every purchase
        // flow arrives in onPurchasesUpdated.
        client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(SetupListener listener) {
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
                // A failed connection still reaches the listener, carrying the failing response
                // code.
                listener.onSetupFinished(toResult(result));
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection is only logged and nothing reconnects here, so later calls use
                // a disconnected client until startSetup runs again.
                logDebug("Billing service disconnected.");
            }
        });
    }

    public void queryInventoryAsync(InventoryListener listener) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build();
        // Purchases that fail verification are left out, but the listener still gets the query's
        // own code, so an OK result can hold fewer purchases than the store returned.
        client.queryPurchasesAsync(params, (result, purchases) -> {
            Inventory inventory = new Inventory();
            for (com.android.billingclient.api.Purchase p : purchases) {
                Purchase purchase = verified(p);
                if (purchase != null) {
                    inventory.addPurchase(purchase);
                }
            }
            listener.onQueryInventoryFinished(toResult(result), inventory);
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener) {
        // Set before the async lookup so onPurchasesUpdated and handleActivityResult see this
        // flow; a second call replaces the first flow's listener.
        this.requestCode = requestCode;
        purchaseListener = listener;
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku).setProductType(BillingClient.ProductType.INAPP).build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product)).build();
        client.queryProductDetailsAsync(params, (result, details) -> {
            // An unknown product id gives an empty list, so the listener can get an OK code with a
            // null purchase.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details.isEmpty()) {
                listener.onPurchaseFinished(toResult(result), null);
                return;
            }
            // Only the first details entry is used, since exactly one id was queried.
            launchBillingFlow(activity, details.get(0), listener);
        });
    }

    private void launchBillingFlow(Activity activity, ProductDetails details, PurchaseListener listener) {
        BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details).build();
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productParams)).build();
        com.android.billingclient.api.BillingResult result = client.launchBillingFlow(activity, flowParams);
        // On OK the outcome comes later through onPurchasesUpdated, so the listener is called here
        // only when the screen could not be opened.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            listener.onPurchaseFinished(toResult(result), null);
        }
    }

    // The purchase flow's outcome; a cancel or an error ends the flow without a purchase
    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result,
                                   List<com.android.billingclient.api.Purchase> purchases) {
        // Updates with no flow started, or after dispose, are dropped.
        if (purchaseListener == null) {
            return;
        }
        // A null list is reported with the library's code and no purchase, even when that code is
        // OK.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            purchaseListener.onPurchaseFinished(toResult(result), null);
            return;
        }
        // The listener is called once per purchase, so an update with two purchases calls it
        // twice; one failing verification is reported as ERROR naming its products.
        for (com.android.billingclient.api.Purchase p : purchases) {
            Purchase purchase = verified(p);
            if (purchase == null) {
                purchaseListener.onPurchaseFinished(new BillingResult(BillingClient.BillingResponseCode.ERROR,
                        "Signature verification failed for " + p.getProducts()), null);
            } else {
                purchaseListener.onPurchaseFinished(toResult(result), purchase);
            }
        }
    }

    // Play Billing returns the purchase to its listener, so only the request code is matched
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored; after launchPurchaseFlow(..., 10001, ...),
        // handleActivityResult(10001, ...) gives true and any other code gives false.
        return purchaseListener != null && requestCode == this.requestCode;
    }

    public void consumeAsync(Purchase purchase, ConsumeListener listener) {
        // The listener gets the original Purchase back rather than the returned token.
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getToken()).build();
        client.consumeAsync(params, (result, token) -> listener.onConsumeFinished(purchase, toResult(result)));
    }

    public void dispose() {
        client.endConnection();
        purchaseListener = null;
    }

    // The purchase when the key's signature over its JSON is valid, else null
    private Purchase verified(com.android.billingclient.api.Purchase p) {
        try {
            if (!verify(p.getOriginalJson(), p.getSignature())) {
                logDebug("Signature verification failed: " + p.getOriginalJson());
                return null;
            }
            // Built from the same JSON text whose signature was just checked.
            return new Purchase(p.getOriginalJson());
        } catch (Exception e) {
            // Errors such as a malformed key or signature are always logged, unlike the debug
            // message above, and count as unverified.
            Log.e(TAG, "Purchase not verified", e);
            return null;
        }
    }

    private boolean verify(String json, String signature) throws Exception {
        byte[] key = Base64.decode(base64PublicKey, Base64.DEFAULT);
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
        // The signature is checked over the JSON's UTF-8 bytes with SHA1withRSA; key and signature
        // are both Base64 decoded with DEFAULT flags.
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(publicKey);
        sig.update(json.getBytes("UTF-8"));
        return sig.verify(Base64.decode(signature, Base64.DEFAULT));
    }

    private static BillingResult toResult(com.android.billingclient.api.BillingResult result) {
        return new BillingResult(result.getResponseCode(), result.getDebugMessage());
    }

    private void logDebug(String msg) {
        // Debug messages appear only after enableDebugLogging(true).
        if (debugLog) {
            Log.d(TAG, msg);
        }
    }
}
