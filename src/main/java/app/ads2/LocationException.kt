/*
 * Describes a local-news location failure as one enum kind plus an optional cause. The kind's name
 * becomes the exception message, and the cause is chained through the Exception constructor.
 */
package app.ads2

/**
 * A failure of the local-news location flow: what went wrong ([kind]) and the failure behind it,
 * if any ([error]), e.g. a Play services error that the user can resolve in the system settings.
 */
class LocationException(
    val kind: LocationErrorKind,
    val error: Throwable? = null,
) : Exception(kind.name, error) {

    /**
     * LocationHelper.showLocationException picks its dialog title, message and buttons from
     * exactly these kinds.
     */
    enum class LocationErrorKind {
        /** The user did not allow the app to read the location. */
        PERMISSION_DENIED,

        /** The device's location services are switched off. */
        LOCATION_DISABLED,

        /** The device gave no location fix. */
        NO_LOCATION,

        /** Finding the location or the nearby topics took too long. */
        LOCAL_TOPIC_TIMEOUT,

        /** Finding the location or the nearby topics failed otherwise. */
        LOCAL_TOPIC_ERROR,
    }
}
