/*
 * Computes PendingIntent flag bits from the caller's flags plus a mutability choice, and checks
 * the running API level at call time; every public method funnels into withMutability.
 */
package app.math;

import android.app.PendingIntent;
import android.os.Build;

/**
 * Adds the mutability flag that Android 12 requires on every PendingIntent. Mutable intents get
 * FLAG_MUTABLE from Android 12 on (earlier releases are mutable by default); immutable ones get
 * FLAG_IMMUTABLE wherever the platform knows it (Android 6 on).
 */
public class PendingIntentFlags {

    /**
     * Only ORs a bit in and never clears one. FLAG_UPDATE_CURRENT with mutable false on API 23+
     * gives FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE, while on API 22 the flags come back unchanged.
     */
    public static int withMutability(int flags, boolean mutable) {
        if (mutable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * Alias of withMutability, like the four methods below.
     */
    public static int flags(int flags, boolean mutable) {
        return withMutability(flags, mutable);
    }

    public static int addMutabilityFlag(int flags, boolean mutable) {
        return withMutability(flags, mutable);
    }

    public static int getFlags(int flags, boolean mutable) {
        return withMutability(flags, mutable);
    }

    public static int compute(int flags, boolean mutable) {
        return withMutability(flags, mutable);
    }

    public static int of(int flags, boolean mutable) {
        return withMutability(flags, mutable);
    }
}
