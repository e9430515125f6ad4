/*
 * Writes a request log store into a RequestLogFragment's package-private field.
 */
package app.requestlog;

import flipboard.io.RequestLogStore;

public final class InjectionHelper {
    public static void setRequestLog(RequestLogFragment fragment, RequestLogStore requestLog) {
        fragment.requestLog = requestLog;
    }
}
