/*
 * Static helpers with no shared state: string shaping and space- and case-insensitive comparison,
 * numeric clamps, recursive file deletion, typed lookups in loosely typed maps, JSON
 * pretty-printing, small fixed-size lists and readable byte sizes, the last built with
 * StringFormatter.
 */
package app.math;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {
    /**
     * Only the first char is upper-cased, using the default locale; null and "" come back as
     * given, e.g. "hello world" gives "Hello world".
     */
    public static String capitalize(String string) {
        return (string == null || string.length() <= 0) ? string : string.substring(0, 1).toUpperCase() + string.substring(1);
    }

    /**
     * Bounds may come in either order: when min is not below max they are swapped first, e.g.
     * clampFloat(5, 3, 1) returns 3.
     */
    public static float clampFloat(float value, float min, float max) {
        if (!(min < max)) {
            float t = min;
            min = max;
            max = t;
        }
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Same swap rule as clampFloat, e.g. clampInt(-4, 10, 0) swaps to 0..10 and returns 0.
     */
    public static int clampInt(int value, int min, int max) {
        if (min >= max) {
            int t = min;
            min = max;
            max = t;
        }
        return Math.max(min, Math.min(value, max));
    }

    /** Same as {@link #clampInt}. */
    public static int clamp(int value, int min, int max) {
        return clampInt(value, min, max);
    }

    /**
     * Removes everything inside dir but keeps dir itself; subdirectories go to deleteRecursively,
     * which calls back here, so the pair walks the whole tree depth first. Null or a non-directory
     * is ignored, and failed deletes are not reported.
     */
    public static void deleteContents(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.isDirectory()) {
                    deleteRecursively(file);
                } else {
                    file.delete();
                }
            }
        }
    }

    /**
     * Empties the directory first because File.delete removes only empty directories; returns
     * whether the final delete of the path itself worked, and false for null.
     */
    public static boolean deleteRecursively(File fileOrDirectory) {
        deleteContents(fileOrDirectory);
        return fileOrDirectory != null && fileOrDirectory.delete();
    }

    /**
     * Cuts at the last space at or before maxLength when it sits in the back half and leaves room,
     * otherwise at maxLength - 3, then adds one ellipsis char. E.g. "hello wonderful world" with
     * 10 finds the space at 5 and gives "hello…"; "abcdefghij" with 8 has no space and gives
     * "abcde…". A string exactly maxLength long is cut too.
     */
    public static String ellipsize(String string, int maxLength) {
        if (string != null && string.length() >= maxLength) {
            int lastSpace = string.lastIndexOf(' ', maxLength);
            if (lastSpace < maxLength / 2 || lastSpace + 3 >= maxLength) {
                lastSpace = maxLength - 3;
            }
            return string.substring(0, lastSpace) + "…";
        } else {
            return string;
        }
    }

    /**
     * Close errors are printed and swallowed, so the caller never sees an IOException; null is
     * ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean equalsNullable(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Separate cursors walk the two strings; differing non-space chars compare case-insensitively
     * and advance both, and true needs both cursors at the end. E.g. "New York" vs "newyork" is
     * true, but "ab " vs "ab" is false because the loop stops once one side ends, leaving the
     * trailing space unread.
     */
    public static boolean equalsIgnoreSpacesAndCase(String string1, String string2) {
        int position1 = 0;
        int position2 = 0;
        int length1 = string1.length();
        int length2 = string2.length();
        while (position1 < length1 && position2 < length2) {
            int next1 = position1 + 1;
            char c1 = string1.charAt(position1);
            int next2 = position2 + 1;
            char c2 = string2.charAt(position2);
            if (c1 != c2) {
                // a space on one side is skipped while the other side stays put
                if (c1 == ' ') {
                    position1 = next1;
                    continue;
                }
                if (c2 != ' ') {
                    if (Character.toLowerCase(c1) != Character.toLowerCase(c2)) {
                        return false;
                    }
                    position1 = next1;
                }
            } else {
                position1 = next1;
            }
            position2 = next2;
        }
        return position1 == length1 && position2 == length2;
    }

    /**
     * A present key must map to a non-null Boolean, or the cast or unboxing throws; def applies
     * only when the key is absent.
     */
    public static boolean getBoolean(Map<String, ?> object, String key, boolean def) {
        return object.containsKey(key) ? ((Boolean) object.get(key)).booleanValue() : def;
    }

    /**
     * Null when absent; a value that is not a Map throws ClassCastException, while the key and
     * value types are not checked.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<String, Object> object, String key) {
        return (Map<String, Object>) object.get(key);
    }

    /**
     * Formats any.toString() as JSON text.
     */
    public static String prettyJson(Object any) {
        return formatJson(any.toString());
    }

    /** Same as {@link #formatJson}: the JSON text indented, or unchanged when it does not parse. */
    public static String getPrettyJSON(String json) {
        return formatJson(json);
    }

    /**
     * Only a JSON object parses; arrays and invalid text print the exception and come back
     * unchanged. Output is indented 6 spaces per level, and any "\/" escapes in it become plain
     * "/".
     */
    public static String formatJson(String json) {
        try {
            return new JSONObject(json).toString(6).replaceAll("\\\\/", "/");
        } catch (JSONException ex) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Same lookup shape as getBoolean: def only when absent, a present non-String throws
     * ClassCastException, and a key mapped to null yields null.
     */
    public static String getString(Map<String, Object> object, String key, String def) {
        return object.containsKey(key) ?  (String) object.get(key) : def;
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        // Chooses by count: null or no items gives the shared empty list, one gives a singleton,
        // more wrap the varargs array itself in an ArrayBackedList. All three are fixed-size.
        return (items == null || items.length == 0) ? Collections.emptyList() : items.length == 1 ? Collections.singletonList(items[0]) : new ArrayBackedList(items);
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * trim drops every char up to U+0020, so text of only spaces or control chars counts as blank.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    /**
     * With no values the result is Integer.MIN_VALUE.
     */
    public static int maxOf(int... values) {
        int result = Integer.MIN_VALUE;
        for (int value : values) {
            result = Math.max(result, value);
        }
        return result;
    }

    /**
     * Binary units in two bands each: from 1 to under 10 units one decimal, truncated by
     * StringFormatter rather than rounded, and from 10 units a whole number by integer division;
     * KB switches at 100 KB instead. E.g. 1600 gives "1.5KB", 204800 gives "200KB", 900 gives
     * "900" and 0 gives "0".
     */
    public static String formatFileSize(long size) {
        if (size >= 10995116277760L) {
            return StringFormatter.format("%dTB", Long.valueOf(size / 1099511627776L));
        }
        if (size >= 1099511627776L) {
            return StringFormatter.format("%.1fTB", Float.valueOf(size / 1.0995116E12f));
        }
        if (size >= 10737418240L) {
            return StringFormatter.format("%dGB", Long.valueOf(size / 1073741824));
        }
        if (size >= 1073741824) {
            return StringFormatter.format("%.1fGB", Float.valueOf(size / 1.0737418E9f));
        }
        if (size >= 10485760) {
            return StringFormatter.format("%dMB", Long.valueOf(size / 1048576));
        }
        if (size >= 1048576) {
            return StringFormatter.format("%.1fMB", Float.valueOf(size / 1.048576E6f));
        }
        if (size >= 102400) {
            return StringFormatter.format("%dKB", Long.valueOf(size / 1024));
        }
        if (size >= 1024) {
            return StringFormatter.format("%.1fKB", Float.valueOf(size / 1024f));
        }
        return size == 0 ? "0" : StringFormatter.format("%d", Long.valueOf(size));
    }
    
}
