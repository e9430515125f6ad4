/*
 * A data holder for one comment. The server's fields are constructor values with defaults, while
 * two mutable fields in the body hold thread layout state. Because those two are declared outside
 * the constructor, equals, hashCode and copy ignore them, and a copy starts with them unset.
 */
package com.flipboard.data.models

/**
 * One comment, like or flip on an item, with its author and its replies. sectionLinks are the
 * links (author, mentions) found in it; hidden marks a comment the server hides.
 */
data class Commentary(
    val id: String? = null,
    val type: String? = null,
    val service: String? = null,
    val text: String? = null,
    val dateCreated: Long? = null,
    val authorDisplayName: String? = null,
    val authorUsername: String? = null,
    val authorDescription: String? = null,
    val authorImage: ValidImage? = null,
    val numChildComments: Int = 0,
    val children: List<Commentary>? = null,
    val userId: String? = null,
    val sectionLinks: List<ValidSectionLink>? = null,
    val sourceURL: String? = null,
    val hidden: Boolean = false,
    val canDelete: Boolean = false,
) {
    /**
     * Read-only alias of hidden.
     */
    val isHidden: Boolean
        get() = hidden

    /** The comment this one replies to, when it is a reply that was just posted. */
    var parentCommentId: String? = null

    /**
     * The comments this reply answers, from the top-level comment down to its direct parent;
     * empty for a top-level comment. Set when the thread is laid out.
     */
    var ancestors: List<Commentary> = emptyList()
}
