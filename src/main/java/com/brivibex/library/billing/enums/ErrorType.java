package com.brivibex.library.billing.enums;

/**
 * Why a billing call failed. The first group are the connector's own checks; the rest stand for
 * the billing library's response codes.
 */
public enum ErrorType {
    CLIENT_NOT_READY,
    PRODUCT_NOT_EXIST,
    INVALID_SIGNATURE,
    PURCHASE_LIST_NULL,
    PURCHASED_ERROR,
    USER_CANCELED,
    SERVICE_UNAVAILABLE,
    BILLING_UNAVAILABLE,
    ITEM_UNAVAILABLE,
    DEVELOPER_ERROR,
    ERROR,
    ITEM_ALREADY_OWNED,
    ITEM_NOT_OWNED
}
