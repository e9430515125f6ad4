/*
 * Routes both creating and editing a magazine to one activity. CreateMagazinePresenter's builders
 * fill the intent extras, and setClass then points each intent at this activity.
 * parsePresenterType ignores the intent and returns the single presenter type. The first-launch
 * intent is identical to a plain create intent; only a parameter name differs.
 */
package magazine

import android.content.Context
import android.content.Intent
import app.magazine.CreateMagazinePresenter
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.PresenterType
import flipboard.model.Magazine
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * The screen that creates a magazine, or edits one: a [ComposeBridgeActivity] that always shows
 * the [CreateMagazinePresenter], so its intents need no presenter type to pick the screen.
 */
class CreateMagazineActivity : ComposeBridgeActivity() {

    /**
     * The intent is never read, so extras that would name another presenter have no effect here.
     */
    override fun parsePresenterType(intent: Intent): PresenterType = PresenterType.MagazineCreateOrEdit

    /**
     * Each factory calls setClass after the presenter has filled the intent, so the target is this
     * activity whatever component the presenter chose.
     */
    companion object {
        /**
         * A new magazine; [sectionId] names the section the user came from, whose title the draft
         * may start from.
         */
        fun createIntent(context: Context, addToHome: Boolean, navFrom: String, sectionId: String?): Intent =
            CreateMagazinePresenter.createCreateIntent(context, addToHome, navFrom, sectionId)
                .setClass(context, CreateMagazineActivity::class.java)

        /** The first magazine of a user, opened from the "make a magazine" prompts. */
        fun createFirstLaunchIntentForMagazine(context: Context, addToHome: Boolean, navFrom: String, fromSectionId: String?): Intent =
            createIntent(context, addToHome, navFrom, fromSectionId)

        /** Edits [magazine], shown in [section]. */
        fun createMagazineEditorIntent(
            context: Context,
            section: Section,
            magazine: Magazine,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String
        ): Intent =
            CreateMagazinePresenter.createEditIntent(context, section, magazine, navMethod, navFrom)
                .setClass(context, CreateMagazineActivity::class.java)
    }
}
