/*
 * Wraps an optional Contents document as a Parcelable, writing an int flag before the document so
 * a null document survives the round trip.
 */
package flipboard.model

import android.os.Parcel
import android.os.Parcelable

data class Payload(val document: Contents?) : Parcelable {

  override fun describeContents() = 0

  /**
   * The flag is 0 for null and 1 otherwise; createFromParcel reads it first and reads Contents
   * only when it is not 0.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    if (document == null) {
      dest.writeInt(0)
    } else {
      dest.writeInt(1)
      document.writeToParcel(dest, flags)
    }
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<Payload> = object : Parcelable.Creator<Payload> {
      override fun createFromParcel(`in`: Parcel) = Payload(if (`in`.readInt() == 0) null else Contents.CREATOR.createFromParcel(`in`))
      override fun newArray(size: Int) = arrayOfNulls<Payload>(size)
    }
  }
}
