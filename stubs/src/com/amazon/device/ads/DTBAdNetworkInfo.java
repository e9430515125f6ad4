/*
 * Stand-in for Amazon Publisher Services (APS/TAM, com.amazon.android:aps-sdk), which no registry here
 * serves. Only the members the app calls. No bid is ever won from Amazon: a request reports
 * NO_FILL to its callback, so the app sends its ad requests without Amazon keys.
 */
package com.amazon.device.ads;

/** Which ad network a request's bids go to. */
public class DTBAdNetworkInfo {
    private final DTBAdNetwork adNetwork;

    public DTBAdNetworkInfo(DTBAdNetwork adNetwork) {
        this.adNetwork = adNetwork;
    }

    public DTBAdNetwork getAdNetwork() {
        return adNetwork;
    }
}
