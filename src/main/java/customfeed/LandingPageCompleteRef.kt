/*
 * Treats landing-page completion as a save: each call runs the view model's saveFeed.
 */
package customfeed

internal class LandingPageCompleteRef(private val receiver: CustomFeedViewModel) : () -> Unit {

    override fun invoke() {
        invokeLandingPageComplete()
    }

    fun invokeLandingPageComplete() {
        receiver.saveFeed()
    }
}
