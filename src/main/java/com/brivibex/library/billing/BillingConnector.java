/*
 * Connects to the billing service through a BillingClient and routes every answer to one
 * BillingEventListener. Call the id setters, the auto flags and setBillingEventListener before
 * connect, because connect's setup callback reads the id lists, and purchase results read the
 * flags. Product details arrive asynchronously into fetchedProductDetails, which purchase
 * searches, so purchase works only after onProductsFetched has delivered that id. The id lists
 * also decide each purchase's type for consume or acknowledge. Every failure goes through
 * reportError, with OWN_CHECK as the code for checks this class makes itself.
 */
package com.brivibex.library.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.brivibex.library.billing.enums.ErrorType;
import com.brivibex.library.billing.enums.ProductType;
import com.brivibex.library.billing.enums.SkuProductType;
import com.brivibex.library.billing.models.BillingResponse;
import com.brivibex.library.billing.models.PurchaseInfo;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play billing for the three id lists: fetches their product details and the owned
 * purchases once connected, runs the purchase flow, checks each purchase's signature against the
 * app's public key, then consumes or acknowledges it.
 */
public class BillingConnector {
    /** Response code of the connector's own checks, which are not billing library answers. */
    private static final int OWN_CHECK = 99;

    /**
     * Decoded again on every signature check; a key that fails to decode or parse makes every
     * check fail, so all purchases are dropped or reported as invalid signatures.
     */
    private final String base64Key;
    /**
     * Built with onPurchasesUpdated as its listener and with pending purchases enabled, so pending
     * ones reach onPurchasesUpdated and are reported there.
     */
    private final BillingClient billingClient;
    /**
     * The setters store the caller's list itself; a product id found in this list is typed
     * CONSUMABLE before the other two lists are checked.
     */
    private List<String> consumableIds = new ArrayList<>();
    private List<String> nonConsumableIds = new ArrayList<>();
    private List<String> subscriptionIds = new ArrayList<>();
    /**
     * Appended to by every successful details query and never cleared in this class; purchase
     * takes the last entry whose id matches.
     */
    private final List<ProductDetails> fetchedProductDetails = new ArrayList<>();
    /**
     * Both flags default to off, so without autoAcknowledge or autoConsume the listener must
     * finish purchases itself.
     */
    private boolean shouldAutoAcknowledge = false;
    private boolean shouldAutoConsume = false;
    /**
     * May be null; every report, including errors, is then dropped.
     */
    private BillingEventListener billingEventListener;

    public BillingConnector(Context context, String base64Key) {
        this.base64Key = base64Key;
        billingClient = BillingClient.newBuilder(context)
                .setListener(this::onPurchasesUpdated)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Read when connect's setup finishes and on every purchase, so changing it later changes which
     * ids are accepted and how they are typed.
     */
    public BillingConnector setConsumableIds(List<String> consumableIds) {
        this.consumableIds = consumableIds;
        return this;
    }

    public BillingConnector setNonConsumableIds(List<String> nonConsumableIds) {
        this.nonConsumableIds = nonConsumableIds;
        return this;
    }

    public BillingConnector setSubscriptionIds(List<String> subscriptionIds) {
        this.subscriptionIds = subscriptionIds;
        return this;
    }

    /** Acknowledges non-consumables and subscriptions once purchased. */
    public BillingConnector autoAcknowledge() {
        // Read in onPurchasesUpdated only; purchases from fetchPurchasedProducts are never
        // acknowledged automatically.
        shouldAutoAcknowledge = true;
        return this;
    }

    /** Consumes consumables once purchased. */
    public BillingConnector autoConsume() {
        // Like autoAcknowledge, applies only to fresh purchase results, not to owned purchases
        // fetched at connect.
        shouldAutoConsume = true;
        return this;
    }

    /**
     * Set before connect so the first fetch results and setup errors are not lost.
     */
    public void setBillingEventListener(BillingEventListener billingEventListener) {
        this.billingEventListener = billingEventListener;
    }

    /**
     * Starts the connection; once it is set up, fetches the product details and the owned
     * purchases. A failed setup is reported through onBillingError.
     */
    public BillingConnector connect() {
        // Asynchronous: connect returns at once, and the four fetches start only inside the setup
        // callback.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A failed setup skips all fetches, so purchase later finds no product details.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    reportError(billingResult);
                    return;
                }
                // Consumables and non-consumables are both INAPP products for the store; for
                // example ["coins"] and ["noads"] make one INAPP query for both ids.
                List<String> inAppIds = new ArrayList<>(consumableIds);
                inAppIds.addAll(nonConsumableIds);
                fetchProductDetails(inAppIds, BillingClient.ProductType.INAPP);
                // An empty subscription list makes fetchProductDetails return without querying.
                fetchProductDetails(subscriptionIds, BillingClient.ProductType.SUBS);
                // Purchases are queried for both types even when an id list is empty; unlisted ids
                // are typed NON_CONSUMABLE by skuProductTypeOf.
                fetchPurchasedProducts(BillingClient.ProductType.INAPP, ProductType.INAPP);
                fetchPurchasedProducts(BillingClient.ProductType.SUBS, ProductType.SUBS);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing here reconnects; connect must be called again to restart the connection.
                reportError(ErrorType.ERROR, "billing service disconnected", BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            }
        });
        return this;
    }

    /**
     * Closes the client's connection.
     */
    public void release() {
        billingClient.endConnection();
    }

    /**
     * Opens the purchase flow for a product of the three lists whose details were fetched. The
     * result comes back through onPurchasesUpdated.
     */
    public void purchase(Activity activity, String productId) {
        // Checks run in this order: id lists, client readiness, fetched details; each failure is
        // reported with OWN_CHECK and launches nothing.
        if (!consumableIds.contains(productId) && !nonConsumableIds.contains(productId) && !subscriptionIds.contains(productId)) {
            reportError(ErrorType.PRODUCT_NOT_EXIST, "not in the id lists: " + productId, OWN_CHECK);
            return;
        }
        if (!billingClient.isReady()) {
            reportError(ErrorType.CLIENT_NOT_READY, "billing client not ready", OWN_CHECK);
            return;
        }
        // Stays null when the details query has not answered yet or the store returned no details
        // for this id.
        ProductDetails productDetails = null;
        for (ProductDetails details : fetchedProductDetails) {
            if (details.getProductId().equals(productId)) {
                productDetails = details;
            }
        }
        if (productDetails == null) {
            reportError(ErrorType.PRODUCT_NOT_EXIST, "no product details for: " + productId, OWN_CHECK);
            return;
        }
        BillingFlowParams.ProductDetailsParams.Builder paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        // A subscription is bought through one of its offers: the first one.
        if (productDetails.getSubscriptionOfferDetails() != null) {
            // One-time products have no subscription offers, so only subscriptions get an offer
            // token.
            paramsBuilder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
        }
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(paramsBuilder.build()))
                .build();
        // Returns once the flow is launched; OK means only that it started, and the purchase
        // itself arrives in onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            reportError(billingResult);
        }
    }

    private void fetchProductDetails(List<String> productIds, String productType) {
        // The library refuses a query without products.
        if (productIds.isEmpty()) {
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        // On OK the details are added for purchase and the listener gets only this query's list,
        // so INAPP and SUBS arrive in two separate onProductsFetched calls.
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                reportError(billingResult);
                return;
            }
            fetchedProductDetails.addAll(productDetailsList);
            if (billingEventListener != null) {
                billingEventListener.onProductsFetched(productDetailsList);
            }
        });
    }

    /** Owned purchases whose signature fails the check are left out. */
    private void fetchPurchasedProducts(String productType, ProductType reportedType) {
        // Queries the owned purchases of one product type.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(productType).build();
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                reportError(billingResult);
                return;
            }
            List<PurchaseInfo> purchaseInfoList = new ArrayList<>();
            for (Purchase purchase : purchases) {
                // Purchases failing the check are dropped without an error report, unlike in
                // onPurchasesUpdated.
                if (isSignatureValid(purchase)) {
                    purchaseInfoList.add(new PurchaseInfo(skuProductTypeOf(purchase), purchase));
                }
            }
            if (billingEventListener != null) {
                // reportedType is INAPP for consumables and non-consumables alike; each
                // PurchaseInfo carries the finer type.
                billingEventListener.onPurchasedProductsFetched(reportedType, purchaseInfoList);
            }
        });
    }

    /**
     * The purchase flow's answer. Purchased ones with a valid signature are reported, then
     * consumed or acknowledged; pending ones and bad signatures are reported as errors.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled flow arrives here as USER_CANCELED and is reported through errorTypeOf.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            reportError(billingResult);
            return;
        }
        // An OK answer can still carry no list; it is reported with the OK code.
        if (purchases == null) {
            reportError(ErrorType.PURCHASE_LIST_NULL, "null purchase list", billingResult.getResponseCode());
            return;
        }
        List<PurchaseInfo> purchaseInfoList = new ArrayList<>();
        for (Purchase purchase : purchases) {
            // Each pending or bad purchase gets its own error report, while the valid ones in the
            // same answer go on.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                reportError(ErrorType.PURCHASED_ERROR, "purchase state " + purchase.getPurchaseState(), OWN_CHECK);
            } else if (!isSignatureValid(purchase)) {
                reportError(ErrorType.INVALID_SIGNATURE, "invalid signature: " + purchase.getProducts(), OWN_CHECK);
            } else {
                purchaseInfoList.add(new PurchaseInfo(skuProductTypeOf(purchase), purchase));
            }
        }
        // No listener call and no consume or acknowledge when nothing in the answer passed.
        if (purchaseInfoList.isEmpty()) {
            return;
        }
        if (billingEventListener != null) {
            // The listener hears of the purchases before consume or acknowledge starts; their
            // outcomes follow in separate callbacks.
            billingEventListener.onProductsPurchased(purchaseInfoList);
        }
        for (PurchaseInfo purchaseInfo : purchaseInfoList) {
            // Consumables are only ever consumed here, never acknowledged.
            if (purchaseInfo.getSkuProductType() == SkuProductType.CONSUMABLE) {
                if (shouldAutoConsume) {
                    consume(purchaseInfo);
                }
            } else if (shouldAutoAcknowledge && !purchaseInfo.isAcknowledged()) {
                acknowledge(purchaseInfo);
            }
        }
    }

    private void consume(PurchaseInfo purchaseInfo) {
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseInfo.getPurchase().getPurchaseToken())
                .build();
        // On OK the listener gets the same PurchaseInfo that was passed in.
        billingClient.consumeAsync(params, (billingResult, purchaseToken) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                reportError(billingResult);
            } else if (billingEventListener != null) {
                billingEventListener.onPurchaseConsumed(purchaseInfo);
            }
        });
    }

    private void acknowledge(PurchaseInfo purchaseInfo) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseInfo.getPurchase().getPurchaseToken())
                .build();
        // Asynchronous like consumeAsync; a failure goes to reportError instead of the listener's
        // acknowledge callback.
        billingClient.acknowledgePurchase(params, billingResult -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                reportError(billingResult);
            } else if (billingEventListener != null) {
                billingEventListener.onPurchaseAcknowledged(purchaseInfo);
            }
        });
    }

    private SkuProductType skuProductTypeOf(Purchase purchase) {
        // Only the first product of the purchase decides its type; for example "coins" in
        // consumableIds gives CONSUMABLE, and an id in no list gives NON_CONSUMABLE.
        String productId = purchase.getProducts().get(0);
        if (consumableIds.contains(productId)) {
            return SkuProductType.CONSUMABLE;
        }
        if (subscriptionIds.contains(productId)) {
            return SkuProductType.SUBSCRIPTION;
        }
        return SkuProductType.NON_CONSUMABLE;
    }

    /**
     * Verifies the purchase's signature (SHA1withRSA over its original JSON) with the app's
     * base64 X.509 RSA public key. Any failure, such as a missing or malformed key or signature,
     * counts as invalid.
     */
    private boolean isSignatureValid(Purchase purchase) {
        // The key is decoded and parsed on each call, so a bad key fails every check the same way.
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64Key, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(publicKey);
            signature.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            // The signature is base64 too and is checked against the UTF-8 bytes of the original
            // JSON.
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            // Every exception counts as invalid, so callers drop or report the purchase instead of
            // failing.
            return false;
        }
    }

    /**
     * Maps the library's code to an ErrorType and passes its debug message and code unchanged.
     */
    private void reportError(BillingResult billingResult) {
        reportError(errorTypeOf(billingResult.getResponseCode()), billingResult.getDebugMessage(), billingResult.getResponseCode());
    }

    /**
     * Passes this connector, so a listener shared by several connectors can tell which one failed.
     */
    private void reportError(ErrorType errorType, String debugMessage, int responseCode) {
        if (billingEventListener != null) {
            billingEventListener.onBillingError(this, new BillingResponse(errorType, debugMessage, responseCode));
        }
    }

    /**
     * Codes without their own type, SERVICE_DISCONNECTED among them, become ERROR; callers use
     * this only for non-OK answers.
     */
    private static ErrorType errorTypeOf(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return ErrorType.USER_CANCELED;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return ErrorType.SERVICE_UNAVAILABLE;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return ErrorType.BILLING_UNAVAILABLE;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return ErrorType.ITEM_UNAVAILABLE;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return ErrorType.DEVELOPER_ERROR;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return ErrorType.ITEM_ALREADY_OWNED;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return ErrorType.ITEM_NOT_OWNED;
            default:
                return ErrorType.ERROR;
        }
    }
}
