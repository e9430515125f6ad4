/*
 * Stand-in for Amazon Publisher Services (APS/TAM, com.amazon.android:aps-sdk), which no registry here
 * serves. Only the members the app calls. No bid is ever won from Amazon: a request reports
 * NO_FILL to its callback, so the app sends its ad requests without Amazon keys.
 */
package com.amazon.device.ads;

/** The ad server the bids are passed to. */
public enum DTBAdNetwork {
    GOOGLE_AD_MANAGER, ADMOB, OTHER
}
