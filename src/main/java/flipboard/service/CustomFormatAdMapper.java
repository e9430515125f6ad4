/*
 * Adapts a native custom-format ad into a Function that maps an asset name to that asset's text,
 * passing each lookup to AdManager.getAssetText with the ad given at construction.
 */
package flipboard.service;

import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import java.util.function.Function;

public final class CustomFormatAdMapper implements Function {
    public final NativeCustomFormatAd nativeAd;

    public CustomFormatAdMapper(NativeCustomFormatAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public Function andThen(Function function) {
        return Function.super.andThen(function);
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // The argument must be a String or null; any other type throws ClassCastException here.
        return AdManager.getAssetText(this.nativeAd, (String) obj);
    }

    public Function compose(Function function) {
        return Function.super.compose(function);
    }
}
