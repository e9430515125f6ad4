/*
 * Carries the display details of a flip's attribution and moves them between Android components as
 * a Parcelable. writeToParcel and createFromParcel must handle the fields in exactly the same
 * order and encoding, since a parcel has no field names. Nullable list and date values are
 * preceded by a 0/1 presence flag, and booleans travel as ints.
 */
package commentary

import android.os.Parcel
import android.os.Parcelable
import com.flipboard.data.models.ValidSectionLink

data class FlipAttribution(
    val service: String?,
    val captionText: String?,
    val sectionLinks: List<ValidSectionLink>?,
    val authorDisplayName: String?,
    val authorAvatarUrl: String?,
    val targetMagazineTitle: String?,
    val dateCreated: Long?,
    val contextItemIsStatus: Boolean,
    val isContextItem: Boolean
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FlipAttribution> {

            // The list is built with nullable elements and then cast to a non-null list without
            // checking each element.
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(source: Parcel) : FlipAttribution {
                return FlipAttribution(
                    source.readString(), // service
                    source.readString(), // caption
                    source.run {
                        // Reads the presence flag that writeToParcel puts before the links; 0
                        // means the list was null.
                        if (readInt() != 0) {
                            val list = mutableListOf<ValidSectionLink?>()
                            // The element count comes first, then that many parcelables.
                            repeat(source.readInt()) {
                                list.add(source.readParcelable(FlipAttribution::class.java.classLoader))
                            }
                            list as List<ValidSectionLink>
                        } else {
                            null
                        }
                    }, // links
                    source.readString(), // author
                    source.readString(), // avatar url
                    source.readString(), // title
                    source.run { if (readInt() != 0) { readLong() } else { null } }, // date created
                    source.readInt() != 0, // item is status
                    source.readInt() != 0  // context
                )
            }

            // Android uses this to allocate arrays of this type.
            override fun newArray(size: Int): Array<FlipAttribution?> = arrayOfNulls(size)
        }
    }

    /**
     * Returns 0 because no special objects such as file descriptors are written.
     */
    override fun describeContents() = 0

    /**
     * Two links, for example, are written as 1, 2, link, link, and a null list as a single 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(service)
        dest.writeString(captionText)

        // sectionLinks
        if (sectionLinks == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(sectionLinks.size)
            sectionLinks.forEach {
                dest.writeParcelable(it, flags)
            }
        }
        dest.writeString(authorDisplayName)
        dest.writeString(authorAvatarUrl)
        dest.writeString(targetMagazineTitle)
        // A null date is written as 0 alone, while a set date is written as 1 followed by the
        // long.
        if (dateCreated == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(dateCreated)
        }
        // Booleans are written as 1 or 0 and are read back as true for any nonzero value.
        dest.writeInt(if (contextItemIsStatus) 1 else 0)
        dest.writeInt(if (isContextItem) 1 else 0)
    }
}
