/*
 * Stand-in for Amazon Publisher Services (APS/TAM, com.amazon.android:aps-sdk), which no registry here
 * serves. Only the members the app calls. No bid is ever won from Amazon: a request reports
 * NO_FILL to its callback, so the app sends its ad requests without Amazon keys.
 */
package com.amazon.device.ads;

/** Why a bid request failed. */
public class AdError {
    public enum ErrorCode {
        NO_ERROR, NETWORK_ERROR, NETWORK_TIMEOUT, NO_FILL, INTERNAL_ERROR, REQUEST_ERROR
    }

    private final ErrorCode code;
    private final String message;

    public AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
