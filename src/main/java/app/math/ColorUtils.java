/*
 * Builds SRC_IN color filters from raw colors or from color resources, normalizes server color
 * strings before Color.parseColor, and scales a color's RGB channels. The filter methods all end
 * in createColorFilter(int), so each one returns a new PorterDuffColorFilter with the same mode.
 */
package app.math;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.core.content.ContextCompat;

/**
 * Color parsing and tinting helpers. The color filters tint: every drawn pixel takes the given
 * color and keeps its own alpha, so icons and spinners keep their shape.
 */
public class ColorUtils {

    public static ColorFilter createColorFilter(int color) {
        // SRC_IN draws the filter color weighted by each pixel's alpha, so a half-transparent icon
        // pixel comes out as the color at half alpha, and fully transparent pixels stay empty.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Tint from a color resource, resolved against the context's theme.
     */
    public static ColorFilter createColorFilter(Context context, int colorResId) {
        return createColorFilter(ContextCompat.getColor(context, colorResId));
    }

    /**
     * This alias and those below only forward, so a change to how filters are built belongs in
     * createColorFilter(int).
     */
    public static ColorFilter colorFilter(Context context, int colorResId) {
        return createColorFilter(context, colorResId);
    }

    /**
     * The tint filter for a color resource, like {@link #createColorFilter(Context, int)}.
     */
    public static ColorFilter getColor(Context context, int colorResId) {
        return createColorFilter(context, colorResId);
    }

    public static ColorFilter getColorFilter(int color) {
        return createColorFilter(color);
    }

    public static ColorFilter toColorFilter(int color) {
        return createColorFilter(color);
    }

    /**
     * Parses server colors: "#RRGGBB" or "#AARRGGBB", also without the '#' or with a "0x" prefix.
     * Throws IllegalArgumentException for anything else, as {@link Color#parseColor} does.
     */
    public static int parseColor(String color) {
        // trim lets " ff0000 " parse. A null color throws NullPointerException here rather than
        // IllegalArgumentException.
        String value = color.trim();
        // Example: "0x80FF0000" becomes "80FF0000" and then "#80FF0000"; only a leading prefix is
        // stripped.
        if (value.startsWith("0x") || value.startsWith("0X")) {
            value = value.substring(2);
        }
        // A value that already starts with '#' is kept as it is, so "#0xFF0000" is not stripped
        // and parseColor throws for it.
        if (!value.startsWith("#")) {
            value = "#" + value;
        }
        // Since the '#' is always present, parseColor's named-color form never applies: "red"
        // becomes "#red" and throws.
        return Color.parseColor(value);
    }

    /**
     * Like {@link #parseColor}, but null for a null or unreadable color.
     */
    public static Integer toColorInt(String color) {
        if (color == null) {
            return null;
        }
        // parseColor reports an unreadable string as IllegalArgumentException, which is the one
        // exception caught here.
        try {
            return parseColor(color);
        } catch (IllegalArgumentException e) {
            // The result is a boxed Integer, so callers that unbox it into an int must check it
            // for null first.
            return null;
        }
    }

    /**
     * Scales the red, green and blue parts by the factor and keeps alpha: a factor below 1
     * darkens (0.67 gives the pressed shade of a color), above 1 lightens up to white.
     */
    public static int adjustColor(int color, float factor) {
        // Example: a red of 200 with factor 0.67 gives round(134.0) = 134; with factor 1.5 it
        // gives 300, capped at 255.
        int red = Math.min(255, Math.round(Color.red(color) * factor));
        int green = Math.min(255, Math.round(Color.green(color) * factor));
        int blue = Math.min(255, Math.round(Color.blue(color) * factor));
        // Alpha is copied unchanged, so a translucent color keeps the same transparency after
        // scaling.
        return Color.argb(Color.alpha(color), red, green, blue);
    }
}
