/*
 * Holds the metric strings for an ad's actions and passes them between components as a Parcelable.
 * The playback progress values are private and read only through getImpressionForPosition, which
 * takes either a quartile index or a percentage. writeToParcel and the CREATOR's createFromParcel
 * must keep the same field order, because parcel strings are read by position and not by name.
 */
package flipboard.model

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import flipboard.json.JsonObject2

/**
 * Metric values sent to the server for ads.
 *
 * Impressions for playback progress come from the [playback_percent_*] values, see [getImpressionForPosition].
 */
@SuppressLint("ParcelCreator")
@Suppress("DIFFERENT_NAMES_FOR_THE_SAME_PARAMETER_IN_SUPERTYPES")
class AdMetricValues(
    val comment: String?,
    val flip: String?,
    val like: String?,
    val share: String?,

    val unfollow: String?,
    val follow: String?,

    val display: String?,

    val viewed: String?,
    val tap_to_expand: String?,

    private val playback_percent_0: String?,
    private val playback_percent_25: String?,
    private val playback_percent_50: String?,
    private val playback_percent_75: String?,
    private val playback_percent_100: String?,
    val playback_duration: String?,
    val loops: String?,
    /**
     * Click on the 'collapse' icon.
     */
    val collapse: String?,
    val pause: String?,
    val resume: String?,
    val rewind: String?,
    var ad_unsafe_position: String?,
) : JsonObject2(), Parcelable {
    /**
     * Takes a quartile index from 0 to 4 or the percentage itself: 1 and 25 both give
     * playback_percent_25, and 4 and 100 both give playback_percent_100, while 0 works as both
     * index and percentage. Any other value, such as 5 or 10, throws RuntimeException, so callers
     * must stay within these keys.
     */
    fun getImpressionForPosition(position: Int): String? = when(position) {
        0 -> playback_percent_0
        1 -> playback_percent_25
        2 -> playback_percent_50
        3 -> playback_percent_75
        4 -> playback_percent_100
        25 -> playback_percent_25
        50 -> playback_percent_50
        75 -> playback_percent_75
        100 -> playback_percent_100
        else -> throw RuntimeException("Unsupported playback_percent")
    }

    /** [viewed], for Kotlin callers that call its Java getter. */
    @JvmName("getViewedValue")
    fun getViewed(): String? = viewed

    /**
     * Zero flag, since the parcel holds only strings and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes all 21 fields in constructor order. If a field is added, removed or moved here,
     * createFromParcel must change to match, or every later value will land in the wrong property.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(comment)
        dest.writeString(flip)
        dest.writeString(like)
        dest.writeString(share)

        dest.writeString(unfollow)
        dest.writeString(follow)

        dest.writeString(display)

        dest.writeString(viewed)
        dest.writeString(tap_to_expand)

        dest.writeString(playback_percent_0)
        dest.writeString(playback_percent_25)
        dest.writeString(playback_percent_50)
        dest.writeString(playback_percent_75)
        dest.writeString(playback_percent_100)
        dest.writeString(playback_duration)
        dest.writeString(loops)
        dest.writeString(collapse)
        dest.writeString(pause)
        dest.writeString(resume)
        dest.writeString(rewind)
        dest.writeString(ad_unsafe_position)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AdMetricValues> = object : Parcelable.Creator<AdMetricValues> {
            override fun createFromParcel(source: Parcel): AdMetricValues {
                // Reads 21 strings by position into the constructor, in the order writeToParcel
                // wrote them, and null strings come back as null.
                return AdMetricValues(
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),

                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),

                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString()
                )
            }

            // Required by the Creator contract so arrays of this type can be parcelled.
            override fun newArray(size: Int): Array<AdMetricValues?> = arrayOfNulls(size)
        }
    }
}
