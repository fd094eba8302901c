package com.badlogic.gdx.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase read from the store's original JSON, once BillingHelper has checked its signature.
 */
public class Purchase {
    private final String sku;
    private final String token;
    // As in the JSON: 0 purchased, 4 pending
    private final int purchaseState;
    private final String originalJson;

    public Purchase(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        JSONObject o = new JSONObject(originalJson);
        sku = o.optString("productId");
        token = o.optString("purchaseToken");
        purchaseState = o.optInt("purchaseState", 0);
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
