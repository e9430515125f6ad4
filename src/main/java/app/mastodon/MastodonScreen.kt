/*
 * Lists the three steps that MastodonConnectUi switches between.
 */
package app.mastodon

enum class MastodonScreen {
    ACCOUNT_CONFIRMATION,
    SIGN_UP_INFORMATION,
    ENTER_INSTANCE
}
