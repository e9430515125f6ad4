package flipboard.jira

import Qf.C_2
import Zc.b_2
import Zc.l_2
import flipboard.jira.model.Issue
import flipboard.jira.model.IssueResponse
import flipboard.jira.model.SelectedSection
import flipboard.jira.model.User
import sg.a_2
import sg.f_2
import sg.k_2
import sg.o_2
import sg.q_2
import sg.s_2
import sg.t_2
import sg.y_2

interface JiraApi {
    @k_2("Content-Type: application/json;charset=UTF-8")
    @o_2("issue")
    fun createIssue(@a_2 issue: Issue?): l_2<IssueResponse>

    /**
     * The "FL-" prefix is added here, so callers pass only the number part of the key.
     */
    @f_2("issue/FL-{issueKey}")
    suspend fun getIssue(@s_2("issueKey") issueKey: String): Issue

    @f_2
    suspend fun fetchSection(@y_2 url: String): SelectedSection

    /**
     * The query parameter is appended to a path that already ends in an empty username parameter.
     */
    @f_2("user/search?username=")
    fun searchUsers(@t_2("query") query: String): l_2<List<User>>

    /**
     * The no-check token header is needed for the attachment upload to be accepted.
     */
    @sg.l_2
    @k_2("X-Atlassian-Token: no-check")
    @o_2("issue/{issueIdOrKey}/attachments")
    fun uploadAttachments(
        @s_2("issueIdOrKey") issueIdOrKey: String,
        @q_2("file\"; filename=\"history.json") history: C_2?,
        @q_2("file\"; filename=\"selectedSection.json") selectedSection: C_2?,
        @q_2("file\"; filename=\"itemsOnPage.json") itemsOnPage: C_2?,
        @q_2("file\"; filename=\"userState.json") userState: C_2?,
        @q_2("file\"; filename=\"appSharedPrefs.json") appSharedPrefs: C_2?,
        @q_2("file\"; filename=\"userSharedPrefs.json") userSharedPrefs: C_2?,
        @q_2("file\"; filename=\"favorites.json") favorites: C_2?,
        @q_2("file\"; filename=\"apiRequests.json") requests: C_2?,
        @q_2("file\"; filename=\"adRequests.json") adRequests: C_2?,
        @q_2("file\"; filename=\"screenshot.jpg") screenshot: C_2?,
        @q_2("file\"; filename=\"experiments.txt") experiments: C_2?,
        @q_2("file\"; filename=\"networkInfo.json") networkInfo: C_2?,
        @q_2("file\"; filename=\"config.json") config: C_2?,
        @q_2("file\"; filename=\"logcat.txt") logcat: C_2?
    ): b_2
}
