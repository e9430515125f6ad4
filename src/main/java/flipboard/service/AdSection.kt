package flipboard.service

/**
 * The section's category as ad requests name it: its root topic, or its own id when it has no
 * root topic.
 */
val Section.adSection: String
    get() = meta.rootTopic ?: remoteId
