package com.badlogic.gdx.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases found by a query, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
