/*
 * Republishes each fragment lifecycle callback as a FragmentEvent on one subject that observers
 * read through lifecycleEvents. Creation-side events fire after the super call and teardown events
 * before it, so subscribers react while the fragment is still in the matching state.
 */
package flipboard.activities

import io.reactivex.rxjava3.core.Observable
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.rx.LifecycleProvider
import com.trello.rxlifecycle4.android.FragmentEvent
import flipboard.gui.actionbar.FLToolbar
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * Base fragment. Implements LifecycleProvider to enable binding observables to a
 * lifecycle in a Fragment context. Also defines startActivity to include a flag in
 * the Intent to indicate the Activity being launched was started from within the app.
 *
 */
open class FlipboardFragment : Fragment(), LifecycleProvider<FragmentEvent> {
    /**
     * A BehaviorSubject replays the latest event to each new subscriber, so late binders learn the
     * current stage; hide() keeps callers from pushing events into it.
     */
    private val lifecycleSubject: BehaviorSubject<FragmentEvent> = BehaviorSubject.create()
    private var detached = false // True if we're detached.

    val flipboardActivity: FlipboardActivity?
        get() = getFlipboardActivityOrNull()

    fun getFlipboardActivityOrNull(): FlipboardActivity? {
        return activity as FlipboardActivity?
    }

    override fun lifecycleEvents(): Observable<FragmentEvent> {
        return lifecycleSubject.hide()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        detached = false
        lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE)
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDetach() {
        detached = true
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        super.onDetach()
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentEvent.START)
    }

    override fun onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)
        if (hasOptionsMenu()) {
            // Prefers a toolbar inside the fragment's own view and falls back to the host
            // activity's; nothing is wired when neither exists or the fragment has no options
            // menu.
            val toolbar: FLToolbar? = view.findViewById<FLToolbar>(flipboard.core.R.id.toolbar) ?: getFlipboardActivityOrNull()?.toolbar
            toolbar?.addMenuItemClickListener { item -> onOptionsItemSelected(item) }
        }
    }

    override fun startActivity(intent: Intent) {
        // An existing value of this extra is left as is, so a caller that set it to false keeps
        // false.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }
}
