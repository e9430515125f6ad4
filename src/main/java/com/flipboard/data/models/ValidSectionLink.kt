/*
 * A parcelable link model with read-only aliases over its fields. writeToParcel and CREATOR write
 * and read the fields in one fixed order, using int flags for the optional image and the booleans
 * and a length prefix for the location list; any added or reordered field must change both sides
 * alike. Only the image's URLs and original size travel, so its attribution, colours, hints and
 * focus return as create's defaults.
 */
package com.flipboard.data.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A link to a feed (topic, magazine, profile, board ...) that has passed validation: it always
 * has a remoteId. type defaults to "section" and the rest may be absent.
 */
data class ValidSectionLink(
    val remoteId: String = "",
    val type: String = "section",
    val feedType: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: ValidImage? = null,
    val imageURL: String? = null,
    val userID: String? = null,
    val username: String? = null,
    val service: String? = null,
    val isPrivate: Boolean = false,
    val isInReplyToAuthor: Boolean = false,
    val referringText: String? = null,
    val referringTextLoc: List<Int>? = null,
    val linkType: String? = null,
    val authorUsername: String? = null,
    val authorDisplayName: String? = null,
    /** The id of the app's section for this link, when the caller knows it (else [remoteId]). */
    val sectionId: String? = null,
) : Parcelable {
    val isAuthor: Boolean
        get() = type == "author"

    val isMagazine: Boolean
        get() = type == "magazine"

    /** A link to a person's profile (their "profile" or "author" section). */
    val isProfileLink: Boolean
        get() = type == "profile" || type == "author"

    /** The linked feed's id. */
    val id: String
        get() = remoteId

    val userId: String?
        get() = userID

    /** The name to show for the linked user or feed. */
    val displayName: String?
        get() = authorDisplayName ?: title

    /** Where the link's referring text stands in the item's text: start and length. */
    val textLoc: List<Int>?
        get() = referringTextLoc

    /** [textLoc], under the name the text helpers read: start and length. */
    val textRange: List<Int>?
        get() = referringTextLoc

    /** The linked user's name: the display name, else the username. */
    val name: String?
        get() = authorDisplayName ?: authorUsername ?: username

    val avatarUrl: String?
        get() = imageURL

    /** [imageURL], under the name the video screens read. */
    val imageUrl: String?
        get() = imageURL

    /** The short label a tile shows for the linked feed: its author's username, else its title. */
    val slug: String?
        get() = authorUsername ?: username ?: title

    /**
     * Nothing written here is a file descriptor, so 0.
     */
    override fun describeContents(): Int = 0

    /** The image travels as its renditions' URLs and its original size. */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // This order is the parcel's layout, and CREATOR reads it back in exactly this sequence.
        writeString(remoteId)
        writeString(type)
        writeString(feedType)
        writeString(title)
        writeString(description)
        // A 1 tells the reader that seven image values follow; a 0 means none are written.
        writeInt(if (image != null) 1 else 0)
        image?.run {
            writeString(originalURL)
            writeString(smallURL)
            writeString(mediumURL)
            writeString(largeURL)
            writeString(xlargeURL)
            writeInt(originalWidth)
            writeInt(originalHeight)
        }
        writeString(imageURL)
        writeString(userID)
        writeString(username)
        writeString(service)
        writeInt(if (isPrivate) 1 else 0)
        writeInt(if (isInReplyToAuthor) 1 else 0)
        writeString(referringText)
        // The size comes first, with -1 for a null list so the reader can tell null from empty.
        // For example, [12, 5] is written as 2, 12, 5.
        writeInt(referringTextLoc?.size ?: -1)
        referringTextLoc?.forEach { writeInt(it) }
        writeString(linkType)
        writeString(authorUsername)
        writeString(authorDisplayName)
        writeString(sectionId)
    }

    companion object {
        /** Reads back what [writeToParcel] wrote, in the same order. */
        @JvmField
        val CREATOR = object : Parcelable.Creator<ValidSectionLink> {
            override fun createFromParcel(parcel: Parcel): ValidSectionLink = with(parcel) {
                // The fallbacks keep the non-null types. remoteId and type are always written
                // non-null, so they only matter for a parcel written some other way.
                val remoteId = readString().orEmpty()
                val type = readString() ?: "section"
                val feedType = readString()
                val title = readString()
                val description = readString()
                // The seven image values are read only when the flag is not 0. Named arguments are
                // evaluated in the order written, which matches the write order.
                val image = if (readInt() == 0) null else ValidImage.create(
                    originalURL = readString(),
                    smallURL = readString(),
                    mediumURL = readString(),
                    largeURL = readString(),
                    xlargeURL = readString(),
                    originalWidth = readInt(),
                    originalHeight = readInt(),
                )
                val imageURL = readString()
                val userID = readString()
                val username = readString()
                val service = readString()
                // Any nonzero int reads as true.
                val isPrivate = readInt() != 0
                val isInReplyToAuthor = readInt() != 0
                val referringText = readString()
                val locSize = readInt()
                // -1 restores null and 0 an empty list; otherwise that many ints are read in
                // order.
                val referringTextLoc = if (locSize < 0) null else List(locSize) { readInt() }
                // The last four fields are read inside the argument list, left to right, matching
                // the last four writes.
                ValidSectionLink(
                    remoteId, type, feedType, title, description, image, imageURL, userID, username, service,
                    isPrivate, isInReplyToAuthor, referringText, referringTextLoc,
                    linkType = readString(),
                    authorUsername = readString(),
                    authorDisplayName = readString(),
                    sectionId = readString(),
                )
            }

            override fun newArray(size: Int): Array<ValidSectionLink?> = arrayOfNulls(size)
        }
    }
}
