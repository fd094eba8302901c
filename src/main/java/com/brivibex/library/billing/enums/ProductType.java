package com.brivibex.library.billing.enums;

/** The store's two kinds of product, as owned purchases are fetched. */
public enum ProductType {
    INAPP,
    SUBS
}
