/*
 * Builds the issue form in code, looks up tracker users as the reporter name is typed, and files
 * the report. Typed reporter text goes into reporterQueries, which onCreate subscribes to with a
 * pause and a search. The matches become single-select chips, and the checked chip sets reporter.
 * submit checks the summary and the reporter, turns the spinner positions and the typed text into
 * an Issue, and creates it on an IO thread. It then hands the result to IssueSubmitMapper together
 * with a shared key holder. The screenshot checkbox decides whether screenshotUri stays set while
 * the form is open.
 */
package flipboard.jira

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import flipboard.activities.FlipboardActivity
import flipboard.io.RequestLogStore
import flipboard.jira.model.Field
import flipboard.jira.model.Issue
import flipboard.jira.model.IssueFields
import flipboard.jira.model.User
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Files a bug in the issue tracker: the user picks the kind of issue and its component, writes a
 * summary and a description, and picks themselves as the reporter from the tracker's users. Once
 * the issue is created, the diagnostics (the screen's section and items, the user's state and
 * settings, the recent requests, the screenshot, the config, the log) are attached to it by
 * [IssueSubmitMapper].
 */
class ReportIssueActivity : ReportIssueBaseActivity() {

    /** The requests sent lately; set by the injector. */
    lateinit var requestLogger: RequestLogStore

    /** The screenshot of the screen the report was started from, when one was taken and is kept. */
    var screenshotUri: Uri? = null
        private set

    /**
     * Receives every change of the reporter field's text; onCreate's subscription turns these into
     * user searches.
     */
    private val reporterQueries = PublishSubject.create<CharSequence>()
    /**
     * The user of the checked chip, read by submit; showReporters clears it whenever a new list of
     * matches arrives.
     */
    private var reporter: User? = null
    private lateinit var typeSpinner: Spinner
    private lateinit var componentSpinner: Spinner
    private lateinit var summaryView: EditText
    private lateinit var descriptionView: EditText
    private lateinit var reporterChips: ChipGroup
    private lateinit var submitButton: Button

    override fun getAnalyticsName() = "report_issue"

    /** The section of the screen the report was started from. */
    override fun getCurrentSection(): Section? {
        // Every other open FlipboardActivity is visited, and each non-null section overwrites the
        // previous one, so the last visited activity with a section wins; this report screen is
        // skipped so its own section never counts, and the result is null when no other activity
        // has one.
        var section: Section? = null
        FlipboardActivity.forEachActivity(FlipboardActivity::class.java) { activity ->
            if (activity !== this) {
                activity.section?.let { section = it }
            }
        }
        return section
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Report an issue"
        // API 33 added the typed getParcelableExtra; older versions use the deprecated untyped
        // form. Either way the result is null when the caller sent no screenshot.
        val screenshot: Uri? = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra("extra_screenshot_uri", Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra("extra_screenshot_uri")
        }

        // 16 dp converted to pixels, so at density 2.0 the form gets 32 px of padding on every
        // side.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }

        typeSpinner = Spinner(this).apply {
            // The entries follow IssueType.values() order, and submit maps the selected position
            // back through that same order, so the adapter and the enum must stay aligned.
            adapter = ArrayAdapter(this@ReportIssueActivity, android.R.layout.simple_spinner_dropdown_item, IssueType.values().map { it.displayName })
        }
        componentSpinner = Spinner(this).apply {
            // Built from IssueComponent.values() in enum order, which submit relies on in the same
            // way.
            adapter = ArrayAdapter(this@ReportIssueActivity, android.R.layout.simple_spinner_dropdown_item, IssueComponent.values().map { it.displayName })
        }
        summaryView = EditText(this).apply {
            hint = "Summary"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        descriptionView = EditText(this).apply {
            hint = "What happened, and what did you expect?"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            minLines = 4
        }
        val reporterSearch = EditText(this).apply {
            hint = "Reporter (type your name)"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Clearing the field sends an empty query, which still goes through the search
                    // like any other.
                    reporterQueries.onNext(s?.toString().orEmpty())
                }
            })
        }
        reporterChips = ChipGroup(this).apply { isSingleSelection = true }

        form.addView(TextView(this).apply { text = "Issue type" })
        form.addView(typeSpinner)
        form.addView(TextView(this).apply { text = "Component" })
        form.addView(componentSpinner)
        form.addView(summaryView)
        form.addView(descriptionView)
        form.addView(reporterSearch)
        form.addView(reporterChips)

        // Without a screenshot no checkbox or preview is added, and screenshotUri stays null.
        if (screenshot != null) {
            screenshotUri = screenshot
            val preview = ImageView(this).apply {
                adjustViewBounds = true
                maxHeight = (240 * resources.displayMetrics.density).toInt()
                setImageURI(screenshot)
            }
            form.addView(CheckBox(this).apply {
                text = "Attach screenshot"
                isChecked = true
                // Unchecking clears screenshotUri and dims the preview to 30% opacity; checking
                // again restores the same uri and full opacity.
                setOnCheckedChangeListener { _, checked ->
                    screenshotUri = if (checked) screenshot else null
                    preview.alpha = if (checked) 1f else 0.3f
                }
            })
            form.addView(preview)
        }

        submitButton = Button(this).apply {
            text = "Submit"
            setOnClickListener { submit() }
        }
        form.addView(submitButton)

        setContentView(ScrollView(this).apply {
            addView(form, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })

        // Searches only after typing has paused for 300 ms. switchMap drops an earlier search
        // still running when a newer query arrives, so only the latest query's users reach
        // showReporters. Errors go to the empty handler, and nothing is shown for them.
        subscriptions.add(
            reporterQueries
                .debounce(300, TimeUnit.MILLISECONDS)
                .switchMap(UserSearchMapper)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ users -> showReporters(users) }, { })
        )
    }

    /** One chip a matching user; the chip checked is the reporter. */
    private fun showReporters(users: List<User>) {
        // Each new list replaces all chips and clears the pick, so a reporter chosen from an
        // earlier search never carries over to a new one.
        reporterChips.removeAllViews()
        reporter = null
        val avatarSize = (User.AVATAR_SIZE_PX * resources.displayMetrics.density).toInt()
        for (user in users) {
            val chip = Chip(this).apply {
                text = user.displayName
                isCheckable = true
                // With single selection, checking one chip unchecks the previous one. The identity
                // check keeps that uncheck from clearing a newly picked user when its callback
                // comes after the new check.
                setOnCheckedChangeListener { _, checked ->
                    if (checked) {
                        reporter = user
                    } else if (reporter === user) {
                        reporter = null
                    }
                }
            }
            // Only users with a 48x48 avatar URL get an icon. The bitmap is fetched at the
            // density-scaled size and set on the chip on the main thread; a failed load leaves the
            // chip without an icon.
            user.avatarUrls[User.AVATAR_URL_KEY_48x48]?.let { url ->
                subscriptions.add(
                    ImageLoader.with(this).load(url).fetchBitmap(avatarSize, avatarSize)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(ChipAvatarConsumer(chip)) { }
                )
            }
            reporterChips.addView(chip)
        }
        // A single match is checked at once, which fires the chip's listener and so sets reporter
        // without a tap.
        if (users.size == 1) {
            (reporterChips.getChildAt(0) as Chip).isChecked = true
        }
    }

    private fun submit() {
        // Trimmed, so a summary made only of spaces counts as empty and is rejected.
        val summary = summaryView.text.toString().trim()
        // Copied to a local so that the null check below smart-casts it for building the issue.
        val reporter = reporter
        if (summary.isEmpty()) {
            summaryView.error = "A summary is needed"
            return
        }
        if (reporter == null) {
            Toast.makeText(this, "Pick the reporter", Toast.LENGTH_SHORT).show()
            return
        }
        val type = IssueType.values()[typeSpinner.selectedItemPosition]
        val component = IssueComponent.values()[componentSpinner.selectedItemPosition]
        // The typed text is followed by a blank line and then the app, device and user lines, e.g.
        // "Crash on open" becomes "Crash on open", a blank line, "App: <package>, device: <maker>
        // <model>, Android 14 (34)", then "User: <uid>".
        val description = descriptionView.text.toString().trim() +
            "\n\nApp: ${packageName}, device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})" +
            "\nUser: ${FlipboardManager.instance.user.uid}"
        // A component without a project id sends an empty project key, and one without a component
        // id sends no components list at all; every report carries the android label.
        val issue = Issue(
            IssueFields(
                project = Field(component.projectId.orEmpty()),
                components = component.componentId?.let { listOf(Field(it)) },
                labels = listOf("android"),
                issuetype = Field(type.id),
                reporter = Field(reporter.accountId),
                summary = summary,
                description = description
            )
        )

        // Disabled so a second tap cannot file a duplicate while the request runs; only the error
        // path enables it again.
        submitButton.isEnabled = false
        // Handed to IssueSubmitMapper. The handlers below treat a non-null value as the key of an
        // issue that was created, and use it in their messages.
        val key = AtomicReference<String?>(null)
        subscriptions.add(
            FlipboardManager.instance.jiraReporter.api.createIssue(issue)
                .flatMapCompletable(IssueSubmitMapper(key, this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Toast.makeText(this, "Filed ${key.get()}", Toast.LENGTH_LONG).show()
                    finish()
                }, { error ->
                    submitButton.isEnabled = true
                    // A key present on error means the issue exists and only the attachments
                    // failed, so the screen closes rather than offer a resubmit that would file
                    // the issue twice. With no key, the form stays open for another try.
                    val filed = key.get()
                    val message = if (filed != null) {
                        "Filed $filed, but the attachments failed: ${error.message}"
                    } else {
                        "Could not file the issue: ${error.message}"
                    }
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                    if (filed != null) finish()
                })
        )
    }
}
