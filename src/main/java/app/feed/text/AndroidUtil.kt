package app.feed.text

/** The Android view and resource helpers, under the name some screens use for them. */
typealias AndroidUtil = UiUtils
