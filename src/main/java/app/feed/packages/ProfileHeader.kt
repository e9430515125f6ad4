package app.feed.packages

/** A header row that stands for the feed's owner (a profile, a community, a sponsor). */
interface ProfileHeader
