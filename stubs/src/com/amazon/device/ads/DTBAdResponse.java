/*
 * Stand-in for Amazon Publisher Services (APS/TAM, com.amazon.android:aps-sdk), which no registry here
 * serves. Only the members the app calls. No bid is ever won from Amazon: a request reports
 * NO_FILL to its callback, so the app sends its ad requests without Amazon keys.
 */
package com.amazon.device.ads;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A won bid: the custom targeting to add to the ad server request. */
public class DTBAdResponse {
    private final Map<String, List<String>> customParams;

    public DTBAdResponse(Map<String, List<String>> customParams) {
        this.customParams = customParams;
    }

    public Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams() {
        return customParams == null ? Collections.emptyMap() : customParams;
    }
}
