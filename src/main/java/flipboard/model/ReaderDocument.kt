/*
 * Pairs a method string with an optional Payload and parcels them in a fixed order: the method,
 * then an int presence flag, then the payload's own data.
 */
package flipboard.model

import android.os.Parcel
import android.os.Parcelable

data class ReaderDocument(val method: String,
                          val payload: Payload?): Parcelable {

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(method)
    if (payload == null) {
      dest.writeInt(0)
    } else {
      dest.writeInt(1)
      payload.writeToParcel(dest, flags)
    }
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<ReaderDocument> = object : Parcelable.Creator<ReaderDocument> {
      override fun createFromParcel(`in`: Parcel): ReaderDocument {
        // Reads must follow the order used by writeToParcel; the !! throws NullPointerException if
        // the parcel returns a null string.
        return ReaderDocument(
          `in`.readString()!!,
          if (`in`.readInt() == 0) null else Payload.CREATOR.createFromParcel(`in`)
          )
      }

      override fun newArray(size: Int) = arrayOfNulls<ReaderDocument>(size)
    }
  }
}
