/*
 * Carries a comment's details as nine optional strings, each defaulting to null so a missing key
 * decodes to null instead of failing. Hand-written equals, hashCode and toString give it value
 * semantics over every field, so any field added later must be added to all three.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
public class CommentDetails(
    public val strippedTitle: String? = null,
    public val plainText: String? = null,
    public val sourceMagazineURL: String? = null,
    public val title: String? = null,
    public val id: String? = null,
    public val authorUsername: String? = null,
    public val hostDisplayName: String? = null,
    public val message: String? = null,
    public val imageURL: String? = null
) {

    /**
     * Equal only when all nine fields match pairwise, with null matching only null, so two
     * all-null instances are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CommentDetails) return false

        if (strippedTitle != other.strippedTitle) return false
        if (plainText != other.plainText) return false
        if (sourceMagazineURL != other.sourceMagazineURL) return false
        if (title != other.title) return false
        if (id != other.id) return false
        if (authorUsername != other.authorUsername) return false
        if (hostDisplayName != other.hostDisplayName) return false
        if (message != other.message) return false
        if (imageURL != other.imageURL) return false

        return true
    }

    /**
     * Folds the fields in declaration order as result = 31 * result + hash, with null adding 0; an
     * all-null instance hashes to 0, and equal instances always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = strippedTitle?.hashCode() ?: 0
        result = 31 * result + (plainText?.hashCode() ?: 0)
        result = 31 * result + (sourceMagazineURL?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + (authorUsername?.hashCode() ?: 0)
        result = 31 * result + (hostDisplayName?.hashCode() ?: 0)
        result = 31 * result + (message?.hashCode() ?: 0)
        result = 31 * result + (imageURL?.hashCode() ?: 0)
        return result
    }

    /**
     * Null fields print as the text null.
     */
    override fun toString(): String {
        return "CommentDetails(strippedTitle=$strippedTitle, plainText=$plainText, sourceMagazineURL=$sourceMagazineURL, title=$title, id=$id, authorUsername=$authorUsername, hostDisplayName=$hostDisplayName, message=$message, imageURL=$imageURL)"
    }
}
