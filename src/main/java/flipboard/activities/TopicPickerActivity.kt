/*
 * Runs the first-launch topic picker. On each start it fetches editorially picked topics, puts any
 * Branch referral topic first and preselected, and lays the topics out in rows of tappable tags.
 * Taps toggle entries in the view model's selectedTopics map, which is keyed by remote id, and the
 * continue button stays disabled until three topics are chosen. Continue stores the selection with
 * OnboardingManager and moves on. Login opens account login and, on success, restarts into the
 * section screen. Enter and exit usage events bracket the visit, and a failed load shows a retry
 * button.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.reporting.TopicRowBuilder
import ads.reporting.TopicTagRow
import com.flipboard.branch.BranchProvider
import app.ads2.logException
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.gui.bindColorRes
import flipboard.gui.bindView
import flipboard.gui.section.FeedItemAttribution
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import onboarding.OnboardingManager
import io.reactivex.rxjava3.core.Observable
import app.math.observeOnMain
import app.math.subscribeOnIo
import app.rx.ApiSubscriber
import app.feed.text.showShortToastRes

/**
 * A class to provide the main interface to the Topic Picker that is shown to new app users.
 */
open class TopicPickerActivity : TopicPickerActivityBase() {
    private val loginButton: View by bindView(R.id.topic_picker_login_button)
    private val continueButton: IconButton by bindView(R.id.topic_picker_continue_button)
    private val legalInfoTextView: TextView by bindView(R.id.topic_picker_tos_and_privacy_policy)
    private val retryButton: View by bindView(R.id.topic_picker_retry_button)
    private val brandRedColor: Int by bindColorRes(R.color.brand_red)
    private val brandRed50Color: Int by bindColorRes(R.color.brand_red_50)
    /**
     * Obtained through ViewModelProvider so the selection maps outlive configuration changes. It
     * is lazy, so it is first created on use after the activity exists.
     */
    protected val viewModel by lazy { ViewModelProvider(this).get(TopicPickerViewModel::class.java) }
    /**
     * Open so subclasses can report another origin. It is passed to every onboarding call and
     * usage event here.
     */
    protected open val navFrom = "firstlaunch"
    /**
     * Lazy, so the Branch check runs once and every usage event of this activity carries the same
     * category.
     */
    private val eventCategory: UsageEvent.EventCategory by lazy {
        if (viewModel.isBranchFirstLaunch) UsageEvent.EventCategory.branch_firstlaunch
        else UsageEvent.EventCategory.firstlaunch
    }
    /**
     * The tag holds the TopicInfo set in TopicRowViewHolder.bindRow. Selection is mirrored both in
     * the view's selected state and in selectedTopics, and then the continue button is refreshed.
     */
    private val topicClickListener = View.OnClickListener { view ->
        val topic = view.tag as TopicInfo
        if (view.isSelected) {
            view.isSelected = false
            viewModel.selectedTopics.remove(topic.remoteid)
        } else {
            view.isSelected = true
            viewModel.selectedTopics[topic.remoteid] = topic
        }
        updateContinueButton()
    }
    /**
     * Created in onCreate, which must run before onStart passes it to loadTopics.
     */
    private lateinit var topicPickerAdapter: TopicPickerAdapter

    class TopicPickerViewModel(
        private val branchProvider: BranchProvider,
    ) : ResultHolderViewModel() {
        /**
         * Topics currently selected, keyed by remote id, so a duplicate id replaces the earlier
         * entry. This map drives the continue button and is reported as tap_count.
         */
        val selectedTopics = HashMap<String, TopicInfo>()
        /**
         * Remote ids of every topic ever bound into a row, selected or not. It is reported as
         * number_items in the exit event.
         */
        val selectedIds = HashSet<String>()

        fun resolveBranchData(context: Context) = branchProvider.getReferringParams(context)
        val isBranchFirstLaunch get() = branchProvider.wasOpenedViaBranch()

        /**
         * Builds a TopicInfo from the Branch referral's remote id and section title, or returns
         * null when no referring params resolve.
         */
        fun createBranchTopic(context: Context) =
            resolveBranchData(context)?.let { TopicInfo(it.remoteId, it.sectionTitle, true) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (OnboardingManager.shouldSkipTopicPicker()) {
            OnboardingManager.skipTopicPicker(this, navFrom)
        }
        autoRotate = false
        setContentView(R.layout.topic_picker)

        topicPickerAdapter = TopicPickerAdapter()

        findViewById<RecyclerView>(R.id.topic_picker_list).apply {
            layoutManager = LinearLayoutManager(this@TopicPickerActivity, RecyclerView.VERTICAL, false)
            adapter = topicPickerAdapter
        }

        // Sets the initial disabled state and the "choose at least" label before any topics load.
        updateContinueButton()
        continueButton.setOnClickListener {
            // The exit event is sent before onTopicsSelected so it records the selection counts at
            // the moment of leaving.
            submitExitEvent(false)
            onTopicsSelected()
        }

        loginButton.setOnClickListener {
            // Logged as an existing-user exit before login opens.
            submitExitEvent(true)
            AccountLoginActivity.startForResult(
                this,
                navFrom,
                isLoginOnly = true,
                inFirstLaunch = true,
                clearTopActivityStack = false,
                requestCode = 24242,
            ) {
                // Only a successful login moves on. A cancelled or failed one leaves the picker as
                // it is.
                if (it.isSuccess) {
                    onLoginSuccess(true)
                }
            }
        }
        FeedItemAttribution.setTermsText(legalInfoTextView, navFrom)

        // The enter event records the picker as category_selector and where it was opened from.
        UsageEvent.create(UsageEvent.EventAction.enter, eventCategory).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            submit()
        }
    }

    override fun onStart() {
        super.onStart()
        // Topics reload on every start, not only on creation, so coming back to the screen fetches
        // the list again.
        loadTopics(topicPickerAdapter, false)
    }

    /**
     * Hands the base class the same view model that holds the selections.
     */
    override fun getResultHolderViewModel() = viewModel
    override fun getPageName() = "topic_picker"

    protected open fun onLoginSuccess(isLogin: Boolean) {
        recordLoginResult(isLogin)
        val sectionIntent = LaunchActivity.createSectionIntent(this, navFrom)
        // NEW_TASK with CLEAR_TASK drops the whole existing task, so Back cannot return to the
        // picker or the login screens.
        sectionIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        sectionIntent.putExtra("from_first_launch", true)
        startActivity(sectionIntent)
    }

    protected fun recordLoginResult(isLogin: Boolean) {
        OnboardingManager.recordLoginResult(isLogin, navFrom)
    }

    /**
     * Fetches the editorially picked topics.
     */
    protected open fun fetchEditorialTopics(): Observable<List<TopicInfo>> {
        // A null editorialResults becomes an empty list, which loadTopics then treats as a
        // failure.
        return FlipboardManager.instance.contentService
            .api
            .getRecommendedBoards()
            .subscribeOnIo()
            .observeOnMain()
            .map { it.editorialResults ?: emptyList() }
    }

    protected open fun onTopicsSelected() {
        // Only the selected TopicInfo values are handed over; the map keys are dropped.
        OnboardingManager.setSelectedTopics(viewModel.selectedTopics.values.toList())
        val branchTopic = viewModel.resolveBranchData(this)
        // A referral that carries userFromSectionId goes to the recommended-follow screen instead
        // of the normal onboarding flow.
        if (branchTopic?.userFromSectionId != null) {
            RecommendedFollowActivity.launch(this)
        } else {
            OnboardingManager.continueOnboarding(this, navFrom)
        }
    }

    private fun submitExitEvent(isLogin: Boolean) {
        // Besides the two counts, success is always 1. The method field tells a login exit
        // (existing_user) from a continue exit (unknown).
        UsageEvent.create(UsageEvent.EventAction.exit, eventCategory).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
            set(
                UsageEvent.CommonEventData.method,
                if (isLogin) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.unknown
            )
            set(UsageEvent.CommonEventData.number_items, viewModel.selectedIds.size)
            set(UsageEvent.CommonEventData.tap_count, viewModel.selectedTopics.size)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.success, 1)
            submit()
        }
    }

    private fun loadTopics(topicPickerAdapter: TopicPickerAdapter, wasRetry: Boolean) {
        // Clears any earlier error state and shows the loading row before the request starts.
        retryButton.visibility = View.GONE
        topicPickerAdapter.showLoading()
        // observeOnMain is applied again so the UI updates below run on the main thread, even when
        // an overriding fetchEditorialTopics does not switch threads.
        fetchEditorialTopics()
            .observeOnMain()
            .doOnNext {
                (it.takeIf { it.isNotEmpty() }?.toMutableList()
                    ?: throw IllegalArgumentException("No results for editorial boards in multi-topic picker"))
                .apply {
                    // Branch has first priority. If the Branch topic also exists in this result set
                    // Put it up front and remove it from the set.
                    viewModel.createBranchTopic(this@TopicPickerActivity)?.let { branchTopic ->
                        viewModel.selectedTopics[branchTopic.remoteid] = branchTopic
                        // With results [A, B, C] and Branch topic B, the list becomes [B, A, C].
                        // With Branch topic Z, it becomes [Z, A, B, C]. In both cases the Branch
                        // topic is also preselected.
                        removeIf { it.remoteid == branchTopic.remoteid }
                        add(0, branchTopic)
                    }
                }.let {
                    // Topics are handed to the row builder before the mode switch, so the list
                    // mode shows the new rows.
                    topicPickerAdapter.setTopics(it)
                    topicPickerAdapter.showTopicsList()
                }
            }.doOnError {
                // Hides both the loading row and any list, so only the toast and the retry button
                // remain.
                topicPickerAdapter.hideAll()
                showShortToastRes(R.string.please_try_again_later)
                // The cause is wrapped, and the message gains " after retry" when this load came
                // from the retry button.
                logException(
                    IllegalStateException(
                        "No topics to display in multi-topic picker${
                            if (wasRetry) " after retry" else ""
                        }",
                        it
                    )
                )
                retryButton.visibility = View.VISIBLE
                // Each retry reloads with wasRetry true and, on another failure, installs the same
                // listener again.
                retryButton.setOnClickListener {
                    loadTopics(topicPickerAdapter, true)
                }
            }.subscribe(ApiSubscriber())
    }

    private fun updateContinueButton() {
        // MIN_TOPICS is 3. With 0 selected the label asks for at least 3, with 1 it asks for 2
        // more, with 2 for 1 more, and from 3 on the button is enabled.
        if (viewModel.selectedTopics.size < MIN_TOPICS) {
            if (viewModel.selectedTopics.isEmpty()) {
                continueButton.setText(getString(R.string.choose_at_least_n_to_continue, MIN_TOPICS))
            } else {
                continueButton.setText(getString(
                    R.string.choose_n_more_to_continue,
                    MIN_TOPICS - viewModel.selectedTopics.size
                ))
            }
            // The half-strength brand colour marks the disabled state. Full brand red is used once
            // enough topics are chosen.
            continueButton.setBackgroundTintColor(brandRed50Color)
            continueButton.isEnabled = false
        } else {
            continueButton.setText(R.string.continue_button)
            continueButton.isEnabled = true
            continueButton.setBackgroundTintColor(brandRedColor)
        }
    }

    /**
     * Shows the loading row, the topic rows or nothing, according to rowsModel's mode.
     */
    private inner class TopicPickerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Given MAX_TOPICS_PER_ROW so its rows match the number of tag views in each
         * TopicRowViewHolder.
         */
        private val rowsModel = TopicRowBuilder(this@TopicPickerActivity, MAX_TOPICS_PER_ROW)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Only topic rows need binding; the loading row has no data.
            when (holder) {
                is TopicRowViewHolder -> holder.bindRow(
                    rowsModel.items[position] as TopicRowBuilder.RowItem.TopicRowItem
                )
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when (viewType) {
                // The view type comes from the row item's type. LOADING (1) gets the loading row,
                // and every other type is built as a topic row.
                LOADING -> LoadingViewHolder(parent)
                // Otherwise TOPICS
                else -> TopicRowViewHolder(MAX_TOPICS_PER_ROW)
            }

        fun setTopics(mainListTopics: List<TopicInfo>) {
            rowsModel.addTopics(mainListTopics)
        }

        fun hideAll() {
            // Each mode change calls notifyDataSetChanged because the mode decides which items
            // rowsModel exposes, so any position may change.
            rowsModel.mode = TopicRowBuilder.DisplayMode.HIDE_ALL
            notifyDataSetChanged()
        }

        fun showLoading() {
            rowsModel.mode = TopicRowBuilder.DisplayMode.LOADING
            notifyDataSetChanged()
        }

        fun showTopicsList() {
            rowsModel.mode = TopicRowBuilder.DisplayMode.TOPICS_LIST
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = rowsModel.items.size

        override fun getItemViewType(position: Int): Int {
            return (rowsModel.items[position] as TopicRowBuilder.RowItem).type
        }
    }

    /**
     * Each holder owns one TopicTagRow with maxTopicsPerRow tag views.
     */
    private inner class TopicRowViewHolder(maxTopicsPerRow: Int) : RecyclerView.ViewHolder(TopicTagRow(this@TopicPickerActivity, maxTopicsPerRow)) {
        private val topicTagViews = (itemView as TopicTagRow).topicTagViews
        fun bindRow(topicRow: TopicRowBuilder.RowItem.TopicRowItem) {
            val topics = topicRow.topics
            // The first topics.size tag views are filled and the rest hidden. For example, a last
            // row with 2 topics shows two tags and hides two.
            for (i in topicTagViews.indices) {
                val view = topicTagViews[i]
                if (i < topics.size) {
                    val topic = topics[i]
                    // Every bound topic is added to selectedIds, whether or not the user selects
                    // it.
                    viewModel.selectedIds.add(topic.remoteid)
                    view.tag = topic
                    view.setTopicText(topic.title)
                    // Selection is read back from selectedTopics because holders are recycled, and
                    // the view's own state may belong to another topic.
                    view.isSelected = viewModel.selectedTopics.containsKey(topic.remoteid)
                    view.visibility = View.VISIBLE
                } else {
                    // Clearing the text of hidden views keeps a recycled view from showing an old
                    // title.
                    view.text = null
                    view.visibility = View.GONE
                }
            }
        }

        init {
            // The shared click listener is attached once per tag view here. bindRow only swaps the
            // tag that the listener reads.
            for (i in topicTagViews.indices) {
                val view = topicTagViews[i]
                view.setOnClickListener(topicClickListener)
                view.touchScalingEnabled = true
            }
        }
    }

    private class LoadingViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_list_row_loading, parent, false))

    companion object {
        /**
         * Matches the number of tag views per TopicTagRow handed to both the row builder and the
         * row holders.
         */
        private const val MAX_TOPICS_PER_ROW = 4
        private const val MIN_TOPICS = 3
        /**
         * View type of the loading row, compared against RowItem.type in onCreateViewHolder.
         */
        private const val LOADING = 1

        fun launch(context: Context) {
            // Starts the picker with no extra flags or data.
            context.startActivity(Intent(context, TopicPickerActivity::class.java))
        }
    }
}
