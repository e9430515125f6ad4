/*
 * Lists social platforms. The constants are lowercase, so each name() returns the platform's name
 * as written.
 */
package app.feed.data

enum class SocialPlatform {
    activity,
    bluesky,
    flan,
    flipboard,
    mastodon,
    pixelfed,
    twitter,
    youtube,
}
