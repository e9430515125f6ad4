package util

import android.os.Bundle
import android.os.Parcelable
import androidx.core.os.BundleCompat

/** Reading typed values out of bundles on every Android version. */
object BundleUtil {

    /** The [Parcelable] of class [clazz] stored under [key], or null when there is none. */
    fun <T : Parcelable> Bundle.getParcelableWith(key: String, clazz: Class<T>): T? =
        BundleCompat.getParcelable(this, key, clazz)
}
