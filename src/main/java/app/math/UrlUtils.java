/*
 * Helpers for URLs, files and bytes: UTF-8 form encoding and decoding that fall back to the input,
 * finding a URL, host or extension in text, zlib compression of a byte array, and MIME type
 * guessing that tries the extension before sniffing a file's first bytes.
 */
package app.math;

import android.util.Patterns;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.zip.Deflater;

public class UrlUtils {
    /**
     * Compresses at level 9, the strongest, into zlib-wrapped output; each deflate call fills up
     * to 1024 bytes, the loop ends once the input given before finish() is all written, and end()
     * frees the native state.
     */
    public static byte[] deflate(byte[] data) {
        Deflater compressor = new Deflater(9);
        compressor.setInput(data);
        compressor.finish();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!compressor.finished()) {
            outputStream.write(buffer, 0, compressor.deflate(buffer));
        }
        compressor.end();
        return outputStream.toByteArray();
    }

    /**
     * UTF-8 is a required charset, so the fallback should not be reached; spaces become '+', e.g.
     * "a b&c" gives "a+b%26c".
     */
    public static String encodeUrlQuietly(String url) {
        try {
            return urlEncode(url, "utf-8");
        } catch (UnsupportedEncodingException ex) {
            return url;
        }
    }

    public static String urlEncode(String s, String enc) throws UnsupportedEncodingException {
        return s == null ? null : URLEncoder.encode(s, enc);
    }

    /**
     * The first web URL found in the text (for example in text shared from another app), or null
     * when there is none.
     */
    public static String extractUrl(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    public static String extractHost(String url) {
        if (url == null) {
            return null;
        }
        int schemeDelim = url.indexOf("://");
        if (schemeDelim < 0) {
            return null;
        }
        int hostStart = schemeDelim + 3;
        int hostEnd = url.indexOf('/', hostStart);
        if (hostEnd < 0) {
            hostEnd = url.length();
        }
        if (url.lastIndexOf(':', hostEnd) > hostStart) {
            hostEnd = url.lastIndexOf(':', hostEnd);
        }
        if (url.startsWith("www.", hostStart)) {
            hostStart += 4;
        }
        return url.substring(hostStart, hostEnd).toLowerCase();
    }

    public static String extractExtension(String url) {
        int queryMark = url.indexOf(63);
        if (queryMark >= 0) {
            url = url.substring(0, queryMark);
        }
        int lastSlash = url.lastIndexOf(47);
        int lastDot = url.lastIndexOf(46);
        if (lastSlash < 0 || lastDot <= lastSlash) {
            return null;
        }
        return url.substring(lastDot + 1).toLowerCase();
    }

    /**
     * The extension is expected in lowercase, as extractExtension returns it: jpg, png and gif are
     * answered directly and others through Android's MimeTypeMap. Only then is the file read; a
     * file shorter than 32 bytes or a short read is not sniffed, and I/O errors give null like an
     * unknown type.
     */
    public static String guessMimeType(File file, String extension) {
        if (extension != null) {
            if (extension.equals("jpg")) {
                return "image/jpeg";
            }
            if (extension.equals("png")) {
                return "image/png";
            }
            if (extension.equals("gif")) {
                return "image/gif";
            }
            String extSegment = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (extSegment != null) {
                return extSegment;
            }
        }
        if (file != null) {
            try {
                // Closed in finally even when sniffing returns early.
                FileInputStream inputStream = new FileInputStream(file);
                try {
                    byte[] buf = new byte[32];
                    if (inputStream.read(buf, 0, 32) == 32) {
                        String sniffed = sniffImageMime(buf);
                        if (sniffed != null) {
                            return sniffed;
                        }
                    }
                } finally {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * Compares the first bytes, masked to 0-255, with the JPEG, PNG and GIF signatures; only
     * buf[0..3] are read.
     */
    private static String sniffImageMime(byte[] buf) {
        if ((buf[0] & 255) == 255 && (buf[1] & 255) == 216) {
            return "image/jpeg";
        }
        if ((buf[0] & 255) == 137 && (buf[1] & 255) == 80 && (buf[2] & 255) == 78 && (buf[3] & 255) == 71) {
            return "image/png";
        }
        if ((buf[0] & 255) == 71 && (buf[1] & 255) == 73 && (buf[2] & 255) == 70 && (buf[3] & 255) == 56) {
            return "image/gif";
        }
        return null;
    }

    /**
     * Reverses form encoding: '+' becomes a space and %XX escapes are read as UTF-8 bytes.
     */
    public static String decodeUrlQuietly(String url) {
        try {
            return urlDecode(url, "utf-8");
        } catch (UnsupportedEncodingException ex) {
            return url;
        }
    }

    public static String urlDecode(String s, String enc) throws UnsupportedEncodingException {
        return s == null ? null : URLDecoder.decode(s, enc);
    }

}
