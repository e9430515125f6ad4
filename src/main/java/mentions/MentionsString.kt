package mentions

import app.feed.data.MentionTracker

/** A caption's text together with the mentions placed in it. */
typealias MentionsString = MentionTracker
