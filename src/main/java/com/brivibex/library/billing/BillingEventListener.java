package com.brivibex.library.billing;

import com.android.billingclient.api.ProductDetails;
import com.brivibex.library.billing.enums.ProductType;
import com.brivibex.library.billing.models.BillingResponse;
import com.brivibex.library.billing.models.PurchaseInfo;

import java.util.List;

/** What BillingConnector reports to its user. */
public interface BillingEventListener {
    /** One batch of product details (in-app products and subscriptions come separately). */
    void onProductsFetched(List<ProductDetails> productDetails);

    /** The owned purchases of one product type, fetched once connected. */
    void onPurchasedProductsFetched(ProductType productType, List<PurchaseInfo> purchases);

    /** Purchases made in the purchase flow, before they are consumed or acknowledged. */
    void onProductsPurchased(List<PurchaseInfo> purchases);

    void onPurchaseAcknowledged(PurchaseInfo purchase);

    void onPurchaseConsumed(PurchaseInfo purchase);

    void onBillingError(BillingConnector billingConnector, BillingResponse response);
}
