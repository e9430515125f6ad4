/*
 * Shows a reader-mode preview of a feed item in a bottom sheet dialog, with a toolbar for
 * flipping, sharing or closing the preview. Arguments packed by newInstance are read back in
 * onCreate into the section, feed item and reader document. onCreateDialog then inflates the
 * layout, wires the toolbar and loads the reader HTML into a WebView, so it relies on onCreate
 * having filled those fields first. Each lifecycle callback pushes a matching event into
 * stateSubject, which lifecycleEvents exposes to observers. onStart opens the sheet fully and
 * keeps it there.
 */
package flipboard.gui

import app.rx.LifecycleProvider
import io.reactivex.rxjava3.core.Observable
import com.trello.rxlifecycle4.android.FragmentEvent as LifecycleEvent
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.rx.EventSubject
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.FlipInfo
import flipboard.gui.section.NavTarget
import flipboard.gui.section.SectionNavParams
import flipboard.model.FeedItem
import flipboard.model.ReaderDocument
import flipboard.service.FlipboardManager
import flipboard.service.Section
import util.BundleUtil.getParcelableWith

class ReaderBottomSheetFragment : BottomSheetDialogFragment(), LifecycleProvider<LifecycleEvent> {

    companion object {

        /**
         * Bundle keys written here must match the ones read in onCreate and setupWebView; a
         * mismatched key silently yields null or the default value.
         */
        @JvmStatic
        fun newInstance(
            readerDocument: ReaderDocument,
            readerHtmlFile: String,
            itemId: String,
            sectionId: String,
            launchedFromInsideFlipboard: Boolean,
            partnerId: String?
        ): ReaderBottomSheetFragment {
            val fragment = ReaderBottomSheetFragment()
            val bundle = Bundle()
            bundle.apply {
                putParcelable("reader_document", readerDocument)
                putString("reader_html", readerHtmlFile)
                putBoolean("argument_launched_from_inside_flipboard", launchedFromInsideFlipboard)
                putString("argument_partner_id", partnerId)
                putString("argument_item_id", itemId)
                putString("argument_section_id", sectionId)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Assigned in onCreateDialog and read in onStart, which a dialog fragment reaches only after
     * its dialog exists.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>

    private var readerDocument: ReaderDocument? = null
    private var launchedFromInsideFlipboard: Boolean = false
    private var partnerId: String? = null
    /**
     * Both lateinit fields are assigned only when arguments exist; without arguments the first
     * access in setupToolbar throws.
     */
    private lateinit var feedItem: FeedItem
    private lateinit var section: Section

    /**
     * Releasing Back finishes the whole hosting activity rather than only dismissing the sheet,
     * and returning true consumes the event; the key-down half and all other keys return false and
     * are left to the dialog.
     */
    private fun handleBackKey(di: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            activity?.finish()
            true
        } else {
            false
        }
    }

    private fun initBottomSheetBehavior(dialog: BottomSheetDialog) {
        bottomSheetBehavior = dialog.behavior
    }

    private fun setupToolbar(bottomSheetView: View) {
        val toolbar = bottomSheetView.findViewById<FLToolbar>(R.id.toolbar)
        toolbar.configure(true, !launchedFromInsideFlipboard, partnerId)
        toolbar.bindSocialActions(section, feedItem, false, feedItem, "detail", false)
        // Forces the reader-mode item to show always, enabled, with the filled icon; tintMenuIcons
        // runs after the icon change.
        val item = toolbar.menu.findItem(R.id.menu_reader_view_mode)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setEnabled(true)
        item.setIcon(R.drawable.ic_blnc_reader_filled)
        toolbar.tintMenuIcons()
        toolbar.addMenuItemClickListener { menuItem: MenuItem -> handleMenuItem(menuItem) }
    }

    /**
     * Each handled item dismisses the sheet before acting and returns true; any other item returns
     * false so other handling can take it.
     */
    private fun handleMenuItem(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_reader_view_mode -> {
                dialog?.dismiss()
                true
            }
            R.id.menu_flip -> {
                dialog?.dismiss()
                // The cast throws if the host activity is null or is not a FlipboardActivity.
                FeedActionsHandler.openFlip(
                    SectionNavParams(
                        (activity as FlipboardActivity),
                        section,
                        navFrom = "detail"
                    ),
                    FlipInfo.FeedItemInfo(feedItem, topicName = feedItem.topicName)
                )
                true
            }
            R.id.menu_share_system -> {
                dialog?.dismiss()
                FeedActionsHandler.share(
                    SectionNavParams(
                        (activity as FlipboardActivity),
                        section,
                        navFrom = "detail"
                    ),
                    NavTarget.ItemNavTarget(feedItem)
                )
                true
            }
            else -> false
        }
    }

    /**
     * The reader document, when present, is handed to the client before the HTML starts loading.
     * The HTML comes straight from the reader_html argument as UTF-8 text; without that argument
     * the preview stays blank.
     */
    private fun setupWebView(bottomSheetView: View) {
        val readerViewPreview = bottomSheetView.findViewById<WebView>(R.id.reader_view_preview)
        readerViewPreview.webChromeClient = FlipWebChromeClient()
        readerViewPreview.settings.javaScriptEnabled = true
        val readerWebViewClient = ReaderWebViewClient(bottomSheetView.context)
        readerViewPreview.webViewClient = readerWebViewClient
        readerDocument?.let {
            readerWebViewClient.readerDocument = it
        }
        arguments?.let { bundle: Bundle ->
            val readerHtml = bundle.getString("reader_html")
            readerHtml?.let {
                readerViewPreview.loadDataWithBaseURL("", it, "text/html", "UTF-8", "")
            }
        }
    }

    /**
     * Receives one event per lifecycle callback below; hide() keeps callers from pushing events
     * through the returned Observable.
     */
    private val stateSubject = EventSubject<LifecycleEvent>()
    override fun lifecycleEvents(): Observable<LifecycleEvent> =
        stateSubject.hide()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        stateSubject.accept(LifecycleEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        stateSubject.accept(LifecycleEvent.CREATE)
        // Read here because onCreateDialog, which runs later, configures the toolbar and WebView
        // from these fields; the current field values act as defaults for absent keys.
        arguments?.let { bundle: Bundle ->
            launchedFromInsideFlipboard = bundle.getBoolean(
                "argument_launched_from_inside_flipboard",
                launchedFromInsideFlipboard
            )
            partnerId = bundle.getString("argument_partner_id", partnerId)
            readerDocument = bundle.getParcelableWith<ReaderDocument>(
                "reader_document",
                ReaderDocument::class.java
            )

            // A missing section id falls back to an empty id, and an item not found in the section
            // falls back to a newly constructed FeedItem, so the toolbar always gets non-null
            // objects to bind.
            section = FlipboardManager.instance.user.getOrCreateSection(bundle.getString("argument_section_id") ?: "")
            feedItem = section.findItem(bundle.getString("argument_item_id")) ?: FeedItem()

        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast holds because BottomSheetDialogFragment builds a BottomSheetDialog; the content
        // view is set before the toolbar and WebView are looked up inside it.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        val bottomSheetView = View.inflate(context, R.layout.reader_view_bottomsheet, null)
        dialog.setContentView(bottomSheetView)
        initBottomSheetBehavior(dialog)
        setupToolbar(bottomSheetView)
        setupWebView(bottomSheetView)
        dialog.setOnKeyListener { di: DialogInterface, keyCode: Int, event: KeyEvent ->
            handleBackKey(
                di,
                keyCode,
                event
            )
        }
        return dialog
    }

    /**
     * Teardown events are emitted before super and setup events after it, so observers hear of
     * teardown while the fragment is still intact.
     */
    override fun onDestroy() {
        stateSubject.accept(LifecycleEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDestroyView() {
        stateSubject.accept(LifecycleEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDetach() {
        stateSubject.accept(LifecycleEvent.DETACH)
        super.onDetach()
    }

    override fun onStart() {
        super.onStart()
        stateSubject.accept(LifecycleEvent.START)
        // first show maximum
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        // Whenever the user drags the sheet or it settles half-open, it is pushed back to
        // expanded.
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // empty
            }

        })
    }

    override fun onStop() {
        stateSubject.accept(LifecycleEvent.STOP)
        super.onStop()
    }

    /**
     * Emitted after super, matching the other setup callbacks.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        stateSubject.accept(LifecycleEvent.CREATE_VIEW)
    }
}
