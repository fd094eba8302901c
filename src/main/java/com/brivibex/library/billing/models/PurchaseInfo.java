package com.brivibex.library.billing.models;

import com.android.billingclient.api.Purchase;
import com.brivibex.library.billing.enums.SkuProductType;

/** A purchase whose signature was verified, with the kind of product it is for. */
public class PurchaseInfo {
    private final SkuProductType skuProductType;
    private final Purchase purchase;

    public PurchaseInfo(SkuProductType skuProductType, Purchase purchase) {
        this.skuProductType = skuProductType;
        this.purchase = purchase;
    }

    /** The purchased product's id (a purchase here is for one product). */
    public String getProduct() {
        return purchase.getProducts().get(0);
    }

    public SkuProductType getSkuProductType() {
        return skuProductType;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    public boolean isAcknowledged() {
        return purchase.isAcknowledged();
    }

    public long getPurchaseTime() {
        return purchase.getPurchaseTime();
    }

    public boolean isAutoRenewing() {
        return purchase.isAutoRenewing();
    }
}
