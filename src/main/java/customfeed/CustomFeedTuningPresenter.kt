/*
 * Hosts the custom-feed tuning screen inside a compose bridge activity. fromIntent rebuilds the
 * presenter from a feed item and section stored as intent extras, and start is the launch path
 * that stores them. ContentView collects the view model's UI state and filter list, loads board
 * info, and sends filter toggles, saves and the update action back to the view model. The host
 * activity finishes when the state reaches UpdateFeedComplete or a done or floating button is
 * pressed.
 */
package customfeed

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelLazy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.DefaultLifecycleObserver
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.ComposeBridgePresenter
import com.flipboard.composeBridge.PresenterType
import ui.FloatingButton
import flipboard.model.FeedItem
import flipboard.service.Section
import app.ads2.IntentExtras

class CustomFeedTuningPresenter(
    private val activity: ComponentActivity,
    private val section: Section,
    private val item: FeedItem
) : ComposeBridgePresenter {
    /**
     * Built lazily through ViewModelLazy with providers made from the host activity, so the first
     * read in ContentView creates or fetches it.
     */
    private val tuningViewModel: CustomFeedTuningViewModel by ViewModelLazy(CustomFeedTuningViewModel::class, ViewModelStoreProvider(activity), DefaultFactoryProvider(activity), CreationExtrasProvider(null, activity))

    private fun finish() {
        activity.finish()
    }

    @Composable
    override fun ContentView() {
        val uiState = tuningViewModel.uiStateFlow.collectAsState()
        val filterList = tuningViewModel.filters.collectAsState()

        // Keyed on Unit, so the board load runs once when the content enters composition, not on
        // each recomposition caused by the collected states.
        LaunchedEffect(Unit) {
            tuningViewModel.loadBoardInfo(item, section)
        }

        tuneCustomFeedScreen(
            uiState = uiState.value,
            filterListState = filterList.value,
            onSetFilterSelected = { feedSource, selected ->
                tuningViewModel.setFilterSelected(feedSource, selected)
            },
            onSaveFilters = {
                tuningViewModel.loadBoardInfo(item, section)
            },
            onFilterDoneButton = {
                finish()
            },
            onUpdateFeed = {
                tuningViewModel.onDoneClicked()
            }
        )

        // The check is re-run on recomposition, but the effect enters composition only when the
        // state first turns UpdateFeedComplete, so finish runs once at that point.
        if (uiState.value == TuneUiState.UpdateFeedComplete) {
            LaunchedEffect(Unit) {
                finish()
            }
        }

        FloatingButton { finish() }
    }

    /**
     * The observer overrides no callbacks, so lifecycle events trigger nothing here.
     */
    override fun createLifecycleObserver(): DefaultLifecycleObserver = object : DefaultLifecycleObserver {}

    companion object {
        private fun createIntent(
            context: Context,
            item: FeedItem,
            section: Section,
            navFrom: String
        ): Intent {
            val intent = ComposeBridgeActivity.createIntent(context, PresenterType.CustomFeedsTuning)
            IntentExtras.putSection(intent, section)
            IntentExtras.putItem(intent, item)
            IntentExtras.putNavFrom(intent, navFrom)
            return intent
        }

        fun fromIntent(
            activity: ComponentActivity,
            intent: Intent
        ): CustomFeedTuningPresenter? {
            // A missing item or section returns null instead of a presenter. The navFrom extra is
            // not read back here.
            val item = IntentExtras.getItem(intent) ?: return null
            val section = IntentExtras.getSection(intent) ?: return null

            return CustomFeedTuningPresenter(
                activity = activity,
                item = item,
                section = section
            )
        }

        fun start(
            context: Context,
            item: FeedItem,
            section: Section,
            navFrom: String
        ) {
            context.startActivity(createIntent(context, item, section, navFrom))
        }
    }
}
