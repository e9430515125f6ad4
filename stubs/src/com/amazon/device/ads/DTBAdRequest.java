/*
 * Stand-in for Amazon Publisher Services (APS/TAM, com.amazon.android:aps-sdk), which no registry here
 * serves. Only the members the app calls. No bid is ever won from Amazon: a request reports
 * NO_FILL to its callback, so the app sends its ad requests without Amazon keys.
 */
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A bid request for the given slots. No Amazon bidder is reachable here, so loadAd reports NO_FILL
 * to the callback on the main thread.
 */
public class DTBAdRequest {
    private final DTBAdNetworkInfo adNetworkInfo;
    private final List<DTBAdSize> sizes = new ArrayList<>();
    private final Map<String, String> customTargets = new HashMap<>();

    public DTBAdRequest(DTBAdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes.clear();
        Collections.addAll(this.sizes, sizes);
    }

    /**
     * Custom targets are only stored and never sent in this stub, while Amazon's SDK passes them
     * along with the bid request.
     */
    public void putCustomTarget(String key, String value) {
        customTargets.put(key, value);
    }

    public void loadAd(final DTBAdCallback callback) {
        if (sizes.isEmpty()) {
            callback.onFailure(new AdError(AdError.ErrorCode.REQUEST_ERROR, "No ad size was set"));
            return;
        }
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL, "No bid")));
    }
}
