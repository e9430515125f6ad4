package flipboard.service;

import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import j$.util.function.Function$_CC;

import java.util.function.Function;

/**
 * Maps an asset name to that asset's text in the held native ad, so it can be used wherever a
 * Function is expected.
 */
public final class CustomFormatAdMapper implements Function {
    public final NativeCustomFormatAd nativeAd;

    public CustomFormatAdMapper(NativeCustomFormatAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public Function andThen(Function function) {
        return Function$_CC.$default$andThen(this, function);
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // The input must be a String; any other type throws ClassCastException.
        return AdManager.getAssetText(this.nativeAd, (String) obj);
    }

    public Function compose(Function function) {
        return Function$_CC.$default$compose(this, function);
    }
}
