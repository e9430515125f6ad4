/*
 * Stand-in for the IAB Open Measurement SDK (omsdk-android, built in the app's namespace
 * com.iab.omid.library.flipboard), which no registry here serves. Only the members the app calls.
 * It keeps each session's state and checks the order of calls the way the SDK does; it has no
 * verification scripts to run, so nothing is measured or sent.
 */
package com.iab.omid.library.flipboard;

/** Puts the OM SDK script into an ad's HTML. */
public final class ScriptInjector {
    private ScriptInjector() {
    }

    /**
     * Inserts the script as a script element right after the opening head tag, else after the
     * opening html tag, else at the start of the HTML.
     */
    public static String injectScriptContentIntoHtml(String scriptContent, String html) {
        if (scriptContent == null || scriptContent.isEmpty()) {
            throw new IllegalArgumentException("Script content cannot be empty");
        }
        if (html == null || html.isEmpty()) {
            throw new IllegalArgumentException("HTML cannot be empty");
        }
        String tag = "<script type=\"text/javascript\">" + scriptContent + "</script>";
        String lower = html.toLowerCase(java.util.Locale.ROOT);
        int at = afterOpeningTag(lower, "<head");
        if (at < 0) {
            at = afterOpeningTag(lower, "<html");
        }
        if (at < 0) {
            at = 0;
        }
        return html.substring(0, at) + tag + html.substring(at);
    }

    private static int afterOpeningTag(String lowerHtml, String tagStart) {
        int start = lowerHtml.indexOf(tagStart);
        if (start < 0) {
            return -1;
        }
        int end = lowerHtml.indexOf('>', start);
        return end < 0 ? -1 : end + 1;
    }
}
