package com.brivibex.library.billing.enums;

/** Which of the connector's id lists a product comes from. */
public enum SkuProductType {
    CONSUMABLE,
    NON_CONSUMABLE,
    SUBSCRIPTION
}
