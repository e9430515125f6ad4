/*
 * Entry point the base activity calls on its generated component to inject.
 */
package flipboard.jira;

public interface ReportIssueInjector {
    void inject(ReportIssueActivity reportIssueActivity);
}
