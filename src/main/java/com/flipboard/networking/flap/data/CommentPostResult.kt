/*
 * Holds the outcome of posting a comment, an action and an id, both optional with null defaults,
 * and compares instances by those two values.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
public class CommentPostResult(
    public val action: String? = null,
    public val id: String? = null
) : FlapResult() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CommentPostResult) return false

        if (action != other.action) return false
        if (id != other.id) return false

        return true
    }

    /**
     * With action null the result is just id's hash, since 31 * 0 adds nothing.
     */
    override fun hashCode(): Int {
        var result = action?.hashCode() ?: 0
        result = 31 * result + (id?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CommentPostResult(action=$action, id=$id)"
    }
}
