/*
 * Carries what the comment screens need about one item and passes it between Android components as
 * a Parcelable. The companion creator reads fields back in exactly the order writeToParcel writes
 * them, so both sides must change together. Booleans travel as ints, and the optional attribution
 * is preceded by a presence flag.
 */
package commentary

import android.os.Parcel
import android.os.Parcelable

data class CommentItem(
    val userIsMissingFederation: Boolean,
    val allowCommenting: Boolean,
    val itemId: String,
    val socialId: String,
    val service: String,
    val serviceBadgeUrl: String?,
    val contextItem: CommentContextItem,
    val flipAttribution: FlipAttribution?,
    val sectionIdToReportWhenFlagged: String?,
    val sectionRemoteId: String,
    val sectionTitle: String?,
    val isMagazine: Boolean,
    val itemSectionGatewayId: String?,
    val navFrom: String
) : Parcelable {
    /** The item takes no new comments from this user: commenting is off, or they lack the federation it needs. */
    val isDisabled: Boolean
        get() = !allowCommenting || userIsMissingFederation

    companion object CREATOR : Parcelable.Creator<CommentItem> {
        override fun createFromParcel(parcel: Parcel): CommentItem {
            // Arguments follow the constructor order; each !! marks a non-null String field, so a
            // parcel with a different layout throws here instead of building an item.
            return CommentItem(
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                CommentContextItem.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() != 0) FlipAttribution.CREATOR.createFromParcel(parcel) else null,
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString()!!
            )
        }

        /**
         * Supplies null-filled arrays for Parcelable array creation.
         */
        override fun newArray(size: Int): Array<CommentItem?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Booleans are written as 1 for true and 0 for false, matching the != 0 checks in
        // createFromParcel.
        dest.writeInt(if(userIsMissingFederation) 1 else 0)
        dest.writeInt(if(allowCommenting) 1 else 0)
        dest.writeString(itemId)
        dest.writeString(socialId)
        dest.writeString(service)
        dest.writeString(serviceBadgeUrl)
        // The context item is written inline with no null marker, since the field is non-null.
        contextItem.writeToParcel(dest, flags)
        // A leading int tells the reader whether attribution data follows: 0 means none and
        // nothing more is read, 1 means an attribution comes next.
        if (flipAttribution == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            flipAttribution.writeToParcel(dest, flags)
        }
        dest.writeString(sectionIdToReportWhenFlagged)
        dest.writeString(sectionRemoteId)
        dest.writeString(sectionTitle)
        dest.writeInt(if (isMagazine) 1 else 0)
        dest.writeString(itemSectionGatewayId)
        dest.writeString(navFrom)
    }
}
