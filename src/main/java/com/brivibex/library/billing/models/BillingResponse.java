package com.brivibex.library.billing.models;

import com.brivibex.library.billing.enums.ErrorType;

/** A failure reported through BillingEventListener.onBillingError. */
public class BillingResponse {
    private final ErrorType errorType;
    private final String debugMessage;
    private final int responseCode;

    public BillingResponse(ErrorType errorType, String debugMessage, int responseCode) {
        this.errorType = errorType;
        this.debugMessage = debugMessage;
        this.responseCode = responseCode;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    /** The billing library's response code, or 99 for the connector's own checks. */
    public int getResponseCode() {
        return responseCode;
    }
}
