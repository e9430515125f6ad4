/*
 * Opens the explore content guide for an optional group id. When the manager asks for the home
 * carousel, it opens the carousel with a content guide action. Otherwise it opens the tablet TOC
 * in explore mode with CLEAR_TOP, so an existing instance in the task is reused instead of stacked
 * again.
 */
package app.ads2

import android.content.Context
import android.content.Intent
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.service.FlipboardManager

object ExploreNavigator {

    @JvmStatic
    fun openExplore(context: Context, targetContentGuideGroupId: String?, navFrom: String) {
        val intent = if (FlipboardManager.getInstance().useHomeCarousel()) {
            HomeCarouselActivity.createIntentWithAction(context, navFrom, HomeCarouselActivity.Action.ContentGuideAction(targetContentGuideGroupId))
        } else {
            TabletTocActivity.buildIntent(context, navFrom, TabletTocActivity.Mode.OPEN_EXPLORE, targetContentGuideGroupId = targetContentGuideGroupId)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        context.startActivity(intent)
    }
}
