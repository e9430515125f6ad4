/*
 * Carries an extracted article's text and metadata and makes it Parcelable by writing each field
 * in a fixed order and reading them back in that same order through the nested Creator exposed as
 * CREATOR.
 */
package flipboard.model

import android.os.Parcel
import android.os.Parcelable

data class Contents(
    val byline: String?,
    val content: String?,
    val dir: String?,
    val excerpt: String?,
    var leadingImage: String?,
    val length: Int?,
    val siteName: String?,
    val textContent: String,
    val title: String,
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(byline)
            dest.writeString(content)
            dest.writeString(dir)
            dest.writeString(excerpt)
            dest.writeString(leadingImage)
            // The nullable length is written as a 0/1 presence flag, followed by the value only
            // when present, so null and 0 stay distinct.
            if (length == null) dest.writeInt(0) else {
                dest.writeInt(1)
                dest.writeInt(length)
            }
            dest.writeString(siteName)
            dest.writeString(textContent)
            dest.writeString(title)
        }

        class Creator : Parcelable.Creator<Contents> {
            /**
             * Reads must follow writeToParcel's order exactly, since a mismatch shifts every later
             * field. textContent and title are non-null, so reading null for either throws.
             */
            override fun createFromParcel(parcel: Parcel): Contents {
                return Contents(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<Contents?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Contents> = Creator()
        }
    }
