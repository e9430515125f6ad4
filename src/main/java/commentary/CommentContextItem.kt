/*
 * Lets a comment's context item (title, caption, optional section links, attribution, image URL
 * and two flags) travel through an Android Parcel. writeToParcel writes the fields in a fixed
 * order, and Creator.createFromParcel reads them back in that same order, so the two must change
 * together. CREATOR exposes the Creator as the static field Android looks up.
 */
package commentary

import android.os.Parcel
import android.os.Parcelable
import com.flipboard.data.models.ValidSectionLink

data class CommentContextItem(
    val title: String?,
    val captionText: String?,
    val sectionLinks: List<ValidSectionLink>?,
    val attribution: String?,
    val imageUrl: String?,
    val isStatus: Boolean,
    val isFlipAttribution: Boolean
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(title)
        writeString(captionText)
        // A missing list is written as 0; otherwise 1, then the size and each link.
        run header@{
            sectionLinks ?: return@header writeInt(0)
            writeInt(1)
            writeInt(sectionLinks.size)
            sectionLinks.forEach { writeParcelable(it, flags) }
        }

        writeString(attribution)
        writeString(imageUrl)
        // Booleans are stored as ints, 1 or 0; the reader treats any nonzero value as true.
        writeInt(if (isStatus) 1 else 0)
        writeInt(if (isFlipAttribution) 1 else 0)

    }

    class Creator : Parcelable.Creator<CommentContextItem> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): CommentContextItem = with(parcel) {
            val title: String? = readString()
            val captionText: String? = readString()
            // Reads the presence flag: 0 gives a null list; otherwise a size follows, e.g. 1, 2
            // then two links.
            val sectionLinks = if (readInt() == 0) {
                null
            } else {
                val size = readInt()
                // Elements are nullable because readParcelable returns T?, so the cast below is
                // unchecked.
                ArrayList<ValidSectionLink?>(size).apply {
                    for (i in 0 until size) {
                        add(readParcelable<ValidSectionLink>(CommentContextItem::class.java.classLoader))
                    }
                }
            }

            // Arguments are evaluated left to right, so attribution is read before imageUrl, as
            // written.
            return CommentContextItem(
                title, captionText, sectionLinks as List<ValidSectionLink>?, readString(), readString(),
                readInt() != 0,
                readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<CommentContextItem?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CommentContextItem> = Creator()
    }
}
