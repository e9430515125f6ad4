/*
 * Compares two dotted version names numerically, part by part from the left, returning whether the
 * first is at least the second.
 */
package utils;

/**
 * Compares dotted version names ("4.3.37").
 */
public final class VersionUtil {

    private VersionUtil() {
    }

    /**
     * Whether {@code version} is {@code minVersion} or later, comparing the dotted parts as
     * numbers from the left; a missing or non-numeric part counts as 0, so "4.3" equals "4.3.0".
     */
    public static boolean isVersionAtLeast(String version, String minVersion) {
        String[] a = version.trim().split("\\.");
        String[] b = minVersion.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = part(a, i);
            int y = part(b, i);
            if (x != y) {
                // The first differing part decides; example: "4.10" vs "4.9" compares 10 with 9
                // and returns true, where a text compare would not.
                return x > y;
            }
        }
        return true;
    }

    private static int part(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[i].trim());
        } catch (NumberFormatException e) {
            // A suffix such as "3-beta" fails to parse and counts as 0, so "4.3-beta" is below
            // "4.2".
            return 0;
        }
    }
}
