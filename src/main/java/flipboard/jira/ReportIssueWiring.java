/*
 * Static setter that stores the given RequestLogStore in the activity's requestLogger field.
 */
package flipboard.jira;

import flipboard.io.RequestLogStore;

public final class ReportIssueWiring {

    public static void setSender(ReportIssueActivity activity, RequestLogStore requestLogger) {
        activity.requestLogger = requestLogger;
    }
}
