/*
 * Gives every screen a shared base. Lifecycle callbacks push ActivityEvents into a BehaviorSubject
 * that subscribers and LifecycleHelper read, and a static list of weak references tracks the live
 * instances. Start-for-result listeners are kept in a ResultHolderViewModel so they survive
 * recreation. Back presses pass through popovers, then registered listeners, then a subclass hook,
 * and an edge swipe takes the same path. One progress dialog at a time is tracked, and the hooks
 * describing what a screen shows fall back from one to the next.
 */
package flipboard.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.trello.rxlifecycle4.android.ActivityEvent;

import app.rx.LifecycleProvider;
import flipboard.core.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.jira.ReportIssueActivity;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SettingsPreferences;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the app's activities. It publishes its lifecycle as {@link ActivityEvent}s, keeps
 * result listeners for activities it starts, runs back-press listeners before the default back
 * handling, owns the screen's toolbar and progress dialogs, and marks every activity it starts as
 * launched from inside the app.
 */
public abstract class FlipboardActivity extends InjectableAppCompatActivity implements LifecycleProvider<ActivityEvent> {
    /**
     * Widget extras. The widget writes the size and the source of a tap; usage tracking reads them
     * back as the widget type and method, so each pair shares one key.
     */
    public static final String EXTRA_WIDGET_TYPE = "extra_widget_type";
    public static final String EXTRA_WIDGET_METHOD = "extra_widget_method";
    public static final String EXTRA_WIDGET_SIZE = EXTRA_WIDGET_TYPE;
    public static final String EXTRA_WIDGET_SOURCE = EXTRA_WIDGET_METHOD;

    /** Set on every intent started from a FlipboardActivity or FlipboardFragment. */
    private static final String EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY = "launched_by_flipboard_activity";
    /**
     * Read once in onCreate into openedFromSeneca.
     */
    private static final String EXTRA_OPENED_FROM_SENECA = "opened_from_seneca";
    /**
     * Extras that reportBug fills for ReportIssueActivity: the screen's items as JSON text, and
     * the screenshot's uri.
     */
    private static final String EXTRA_ITEMS_ON_PAGE = "extra_items_on_page";
    private static final String EXTRA_SCREENSHOT_URI = "extra_screenshot_uri";

    /** Every created and not yet destroyed FlipboardActivity, oldest first. */
    private static final List<WeakReference<FlipboardActivity>> liveActivities = new ArrayList<>();

    /**
     * True when the intent that started this activity came from another screen of the app. Read
     * from the launching intent in onCreate.
     */
    public boolean launchedByFlipboard;
    /** The same flag as {@link #launchedByFlipboard}, for subclasses. */
    protected boolean launchedFromApp;

    /** The app's state, for subclasses. */
    protected final FlipboardManager service = FlipboardManager.getInstance();
    /** The app's settings, read in onCreate. */
    protected SharedPreferences prefs;
    /** Between onResume and onPause. */
    protected boolean resumed = false;
    /**
     * Between onStart and onStop: the screen is in use and fragment transactions are allowed.
     * A subclass that reuses the screen for new content may set it again.
     */
    protected boolean active = false;
    /**
     * With auto-rotate off a phone stays in portrait; tablets always follow the user. Subclasses
     * set it in onCreate; it is applied on every resume.
     */
    protected boolean autoRotate = true;
    /** Milliseconds this screen has been resumed, not counting the current stretch. */
    protected long activeTime = 0;
    /** When the current resumed stretch began; 0 while not resumed. */
    protected long lastActivityTime = 0;
    /** Subscriptions that live as long as the screen; disposed in onDestroy. */
    protected final CompositeDisposable subscriptions = new CompositeDisposable();

    /**
     * A BehaviorSubject replays the latest event, so a subscriber arriving after onResume still
     * learns the activity is resumed; lifecycleEvents exposes it hidden, so callers cannot emit
     * into it.
     */
    private final BehaviorSubject<ActivityEvent> lifecycleSubject = BehaviorSubject.create();
    /**
     * Permission answers arrive here from the launcher; requestPermission takes the next one.
     */
    private final PublishSubject<Boolean> permissionResults = PublishSubject.create();
    /**
     * registerForActivityResult must be called before the activity is started, which a field
     * initializer guarantees.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), permissionResults::onNext);
    /**
     * Kept in registration order; onBackPressed asks the newest first.
     */
    private final List<BackPressedListener> backPressedListeners = new ArrayList<>();
    /**
     * Asked before any backPressedListener, also newest first.
     */
    private final List<BackPressedListener> popovers = new ArrayList<>();
    /**
     * Bound to the main looper, so work posted to it runs on the UI thread whichever thread posts
     * it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LifecycleHelper lifecycleHelper = new LifecycleHelper();

    /**
     * When true, navigateBack just finishes instead of opening home.
     */
    private boolean homeScreen = false;
    private boolean swipeBackEnabled = false;
    private boolean gesturesEnabled = true;
    /**
     * When false, onActivityResult skips listener dispatch and leaves results to the subclass.
     */
    private boolean onActivityResultNeeded = true;
    private boolean openedFromSeneca = false;
    /**
     * While any of these three is true, canSwipeBack is false and no edge swipe goes back.
     */
    private boolean carouselMode = false;
    private boolean contentActive = false;
    private boolean bottomSheetOpen = false;

    /**
     * Filled by setToolbar or setupToolbar, or by the first lookup in getToolbar; cleared in
     * onDestroy.
     */
    @Nullable
    private FLToolbar toolbar;
    /**
     * Set by registerFlipView and setFlipViewAsContent, and dropped in onDestroy.
     */
    @Nullable
    private View flipView;
    /**
     * The one dialog being tracked; showProgressDialog replaces it and dismissProgressDialog
     * clears it.
     */
    @Nullable
    private Dialog progressDialog;
    /** The carousel page the user is on; cleared when that page is destroyed. */
    @Nullable
    private Object activePage;

    // Swipe-back tracking: where the current gesture went down, and whether it started at the
    // leading edge.
    private float swipeDownX;
    private float swipeDownY;
    /**
     * True only while a gesture that went down at the edge, with swipe-back allowed, is still
     * going on.
     */
    private boolean swipeTracking = false;

    public FlipboardActivity() {
        super();
    }

    // ---------------------------------------------------------------------------------------------
    // Listener types

    /**
     * Gets a back press before the activity. Returns true when it consumed the press (for example
     * by dismissing something it shows).
     */
    public interface BackPressedListener {
        /**
         * Returning false passes the press on to the next listener, and in the end to the default
         * handling.
         */
        boolean dismissIfShowing();
    }

    /** The same contract as {@link BackPressedListener}, for callers that use this name. */
    public interface OnBackPressedListener extends BackPressedListener {
    }

    /** Gets the result of an activity started with one of the start-for-result methods below. */
    public interface ActivityResultListener {
        /**
         * Called at most once per registration, because the listener is removed before it runs.
         */
        void onActivityResult(int requestCode, int resultCode, @Nullable Intent data);
    }

    /**
     * Binds streams to this activity: the transformer completes a stream when the activity is
     * destroyed.
     */
    public final class LifecycleHelper {
        @NonNull
        public <T> ObservableTransformer<T, T> bindTransformer() {
            // takeUntil completes the stream on DESTROY and disposes the upstream; since the
            // subject replays its latest event, a stream bound after destruction completes at
            // once.
            return upstream -> upstream.takeUntil(lifecycleSubject.filter(event -> event == ActivityEvent.DESTROY));
        }
    }

    /**
     * Builds the activity's progress dialog. Only one is shown at a time: showing a new one
     * replaces the one on screen, and {@link #dismissProgressDialog()} closes it.
     */
    public final class ProgressDialogBuilder {
        /**
         * Null leaves the dialog without a message, showing only the spinner.
         */
        @Nullable
        private CharSequence message;
        private boolean cancelable;

        /**
         * The factory methods below create it with the cancelable flag they need.
         */
        ProgressDialogBuilder(boolean cancelable) {
            this.cancelable = cancelable;
        }

        @NonNull
        public ProgressDialogBuilder setMessage(@StringRes int messageRes) {
            // getText keeps any styling spans in the string resource.
            this.message = getText(messageRes);
            return this;
        }

        @NonNull
        public ProgressDialogBuilder setMessage(@Nullable CharSequence message) {
            this.message = message;
            return this;
        }

        @NonNull
        public ProgressDialogBuilder setMessageRes(@StringRes int messageRes) {
            // Another name for setMessage(int).
            return setMessage(messageRes);
        }

        @NonNull
        public ProgressDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Shows the dialog unless the activity is finishing or gone. */
        @Nullable
        public Dialog show() {
            // Showing a dialog for a finishing activity can fail with a BadTokenException, so null
            // is returned instead.
            if (!isAlive()) {
                return null;
            }
            ProgressDialog dialog = new ProgressDialog(FlipboardActivity.this);
            // Indeterminate, so it shows a spinner and no percentage.
            dialog.setIndeterminate(true);
            dialog.setCancelable(cancelable);
            if (message != null) {
                dialog.setMessage(message);
            }
            // Goes through showProgressDialog, so the previous dialog is dismissed and this one
            // becomes the tracked one.
            showProgressDialog(dialog);
            return dialog;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Lifecycle

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Guarded by the list's own monitor, the same lock that forEachActivity and onDestroy
        // take.
        synchronized (liveActivities) {
            liveActivities.add(new WeakReference<>(this));
        }
        // When the extra is missing, the activity was started from outside the app, so the flag is
        // false.
        launchedByFlipboard = getIntent().getBooleanExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY, false);
        launchedFromApp = launchedByFlipboard;
        openedFromSeneca = getIntent().getBooleanExtra(EXTRA_OPENED_FROM_SENECA, false);
        // prefs is set only here, so subclasses must not read it before calling super.onCreate.
        prefs = SettingsPreferences.getSettingsPreferences();
        // Every screen follows the "fullscreen" setting.
        updateFullScreenMode();
        if (savedInstanceState != null) {
            // Recreated: result listeners registered before are still in the view model.
            ResultHolderViewModel resultHolder = getResultHolderViewModel();
            if (resultHolder != null) {
                resultHolder.setRestored(true);
            }
        }
        // CREATE goes out last, after the flags and preferences are set, so subscribers see a
        // fully set-up activity.
        lifecycleSubject.onNext(ActivityEvent.CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set before START is emitted, so a START subscriber already sees isActive as true.
        active = true;
        lifecycleSubject.onNext(ActivityEvent.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Starts a resumed stretch; onPause adds its length to activeTime.
        lastActivityTime = System.currentTimeMillis();
        // Reapplied on every resume, so a change to autoRotate since the last resume takes effect.
        applyRequestedOrientation();
        lifecycleSubject.onNext(ActivityEvent.RESUME);
    }

    /** Teardown events go out before super, so subscribers still see the activity intact. */
    @Override
    protected void onPause() {
        lifecycleSubject.onNext(ActivityEvent.PAUSE);
        resumed = false;
        // Guarded so a pause without a recorded resume adds nothing; resumed at 1000 ms and paused
        // at 4000 ms adds 3000 ms.
        if (lastActivityTime > 0) {
            activeTime += System.currentTimeMillis() - lastActivityTime;
        }
        lastActivityTime = 0;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // As in onPause, STOP goes out before super, while the activity is still started.
        lifecycleSubject.onNext(ActivityEvent.STOP);
        active = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // DESTROY goes out first, so streams bound with takeUntil end while the views still exist.
        lifecycleSubject.onNext(ActivityEvent.DESTROY);
        // Dismissing here keeps the dialog from outliving its window.
        dismissProgressDialog();
        // dispose rather than clear: the composite then also disposes anything added to it later,
        // straight away.
        subscriptions.dispose();
        synchronized (liveActivities) {
            // Walked backwards so removals do not shift the entries still to visit; references the
            // garbage collector already cleared are pruned as well.
            for (int i = liveActivities.size() - 1; i >= 0; i--) {
                FlipboardActivity activity = liveActivities.get(i).get();
                if (activity == null || activity == this) {
                    liveActivities.remove(i);
                }
            }
        }
        // Listeners and views are dropped so they can be collected even if something still holds
        // the activity.
        backPressedListeners.clear();
        popovers.clear();
        flipView = null;
        activePage = null;
        toolbar = null;
        super.onDestroy();
    }

    @NonNull
    @Override
    public Observable<ActivityEvent> lifecycleEvents() {
        // hide keeps callers from casting the stream back to the subject and emitting into it.
        return lifecycleSubject.hide();
    }

    /** The same events as {@link #lifecycleEvents()}. */
    @NonNull
    public Observable<ActivityEvent> lifecycle() {
        return lifecycleEvents();
    }

    @NonNull
    public LifecycleHelper getLifecycleHelper() {
        return lifecycleHelper;
    }

    /** Started and not yet stopped, and neither finishing nor destroyed. */
    public boolean isActive() {
        // active alone can still be true while finishing, so isAlive is required too.
        return active && isAlive();
    }

    /** Neither finishing nor destroyed. */
    public boolean isAlive() {
        return !isFinishing() && !isDestroyed();
    }

    /** Finishing or already destroyed: the screen is on its way out. */
    public boolean getFinishing() {
        // Unlike Activity.isFinishing, this is also true once the activity is destroyed.
        return !isAlive();
    }

    /** Between onResume and onPause. */
    public boolean isForeground() {
        return resumed;
    }

    public boolean isInForeground() {
        // Another name for isForeground.
        return isForeground();
    }

    /** See {@link #activeTime}. */
    public long getAccumulatedTimeMillis() {
        return activeTime;
    }

    /** See {@link #lastActivityTime}. */
    public long getResumedTimeMillis() {
        // Zero while paused, so callers must check it before subtracting it from the clock.
        return lastActivityTime;
    }

    public long getResumeTimestamp() {
        // The same value as getResumedTimeMillis.
        return lastActivityTime;
    }

    @NonNull
    public Handler getMainHandler() {
        return mainHandler;
    }

    // ---------------------------------------------------------------------------------------------
    // Live activities

    /** Runs [action] on each live activity of [type], oldest first. */
    public static <T extends FlipboardActivity> void forEachActivity(@NonNull Class<T> type, @NonNull Function1<? super T, Unit> action) {
        // A snapshot is copied under the lock, leaving out activities already collected.
        List<FlipboardActivity> snapshot = new ArrayList<>();
        synchronized (liveActivities) {
            for (WeakReference<FlipboardActivity> reference : liveActivities) {
                FlipboardActivity activity = reference.get();
                if (activity != null) {
                    snapshot.add(activity);
                }
            }
        }
        // The action runs outside the lock, so it may finish activities or start new ones.
        for (FlipboardActivity activity : snapshot) {
            // isInstance also matches subclasses, so asking for a base type visits every activity
            // that extends it.
            if (type.isInstance(activity)) {
                action.invoke(type.cast(activity));
            }
        }
    }

    public static <T extends FlipboardActivity> void forEachInstance(@NonNull Class<T> type, @NonNull Function1<? super T, Unit> action) {
        // Another name for forEachActivity.
        forEachActivity(type, action);
    }

    public static <T extends FlipboardActivity> void forEachOfType(@NonNull Class<T> type, @NonNull Function1<? super T, Unit> action) {
        // Another name for forEachActivity.
        forEachActivity(type, action);
    }

    // ---------------------------------------------------------------------------------------------
    // Launching

    /**
     * Every start goes through here: the intent is marked as launched from inside the app unless
     * it already says otherwise.
     */
    @Override
    public void startActivityForResult(@NonNull Intent intent, int requestCode, @Nullable Bundle options) {
        // An intent that already carries the extra, true or false, keeps the value the caller set.
        if (!intent.hasExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY)) {
            intent.putExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY, true);
        }
        // Both startActivity and the listener overloads end up here; startActivity passes request
        // code -1.
        super.startActivityForResult(intent, requestCode, options);
    }

    /** Starts [intent] and hands its result to [listener]. */
    public void startActivityForResult(@NonNull Intent intent, int requestCode, @Nullable ActivityResultListener listener) {
        startActivityForResult(intent, requestCode, listener, null);
    }

    public void startActivityForResult(@NonNull Intent intent, int requestCode, @Nullable ActivityResultListener listener, @Nullable Bundle options) {
        // With a null listener the activity is just started.
        if (listener != null) {
            ResultHolderViewModel resultHolder = getResultHolderViewModel();
            if (resultHolder != null) {
                // The stored map is copied, updated and written back through setResults; a
                // listener already registered for the same request code is replaced.
                Map<Integer, ActivityResultListener> results = new HashMap<>();
                Map<Integer, ActivityResultListener> current = resultHolder.getResults();
                if (current != null) {
                    results.putAll(current);
                }
                results.put(requestCode, listener);
                resultHolder.setResults(results);
                // launching stays true while any listener still waits for a result.
                resultHolder.setLaunching(true);
            }
        }
        // Goes through the Bundle overload above, which marks the intent.
        startActivityForResult(intent, requestCode, options);
    }

    public void startActivityWithResult(@NonNull Intent intent, int requestCode, @Nullable ActivityResultListener listener) {
        // Another name for the listener overload of startActivityForResult.
        startActivityForResult(intent, requestCode, listener);
    }

    public void launchForResult(@NonNull Intent intent, int requestCode, @Nullable ActivityResultListener listener) {
        // Another name for the listener overload of startActivityForResult.
        startActivityForResult(intent, requestCode, listener);
    }

    public void launchActivityForResult(@NonNull Intent intent, int requestCode, @Nullable ActivityResultListener listener) {
        // Another name for the listener overload of startActivityForResult.
        startActivityForResult(intent, requestCode, listener);
    }

    /**
     * Hands a result to the listener registered for its request code, once. Skipped while
     * {@link #getOnActivityResultNeeded()} is false: the subclass then forwards results itself.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!onActivityResultNeeded) {
            return;
        }
        ResultHolderViewModel resultHolder = getResultHolderViewModel();
        if (resultHolder == null) {
            return;
        }
        Map<Integer, ActivityResultListener> current = resultHolder.getResults();
        // A result for a request code with no listener here is left to the subclass.
        if (current == null || !current.containsKey(requestCode)) {
            return;
        }
        Map<Integer, ActivityResultListener> results = new HashMap<>(current);
        // The listener is removed before it runs, so one that starts another activity with the
        // same code registers afresh. With listeners for 1 and 2, a result for 1 leaves only 2,
        // and launching stays true.
        ActivityResultListener listener = results.remove(requestCode);
        resultHolder.setResults(results);
        resultHolder.setLaunching(!results.isEmpty());
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean getOnActivityResultNeeded() {
        return onActivityResultNeeded;
    }

    public void setOnActivityResultNeeded(boolean onActivityResultNeeded) {
        this.onActivityResultNeeded = onActivityResultNeeded;
    }

    /** True when another screen of the app started this one (read from the launching intent). */
    public boolean getLaunchedByFlipboardActivity() {
        return launchedByFlipboard;
    }

    public boolean getLaunchedInternally() {
        // Another name for getLaunchedByFlipboardActivity.
        return launchedByFlipboard;
    }

    public void setLaunchedInternally(boolean launchedInternally) {
        // Keeps both copies of the flag in step.
        this.launchedByFlipboard = launchedInternally;
        this.launchedFromApp = launchedInternally;
    }

    /** True when the launching intent says it was opened from a preselected item. */
    public boolean getOpenedFromSeneca() {
        return openedFromSeneca;
    }

    /** The intent that leaves this screen for the app's home, tagged with [navFrom]. */
    @NonNull
    public Intent createNavigationIntent(@NonNull String navFrom) {
        return HomeCarouselActivity.createIntent(this, navFrom);
    }

    /** Opens [intent] in place of this screen. */
    public void launchIntent(@NonNull Intent intent) {
        // finish follows startActivity, so the new screen takes this one's place in the back
        // stack.
        startActivity(intent);
        finish();
    }

    /**
     * Up navigation. A screen opened from inside the app (or the home screen) just closes; one
     * opened from outside, such as a link or a widget, opens the home screen in its place.
     */
    public void navigateBack() {
        // isTaskRoot false means an earlier activity of this task lies underneath, so finishing
        // returns to it; a task root opened from outside would leave the app, so home opens
        // instead.
        if (homeScreen || launchedByFlipboard || !isTaskRoot()) {
            finish();
        } else {
            String pageName = getPageName();
            // unknown tags the navigation when no naming hook answers.
            launchIntent(createNavigationIntent(pageName != null ? pageName : "unknown"));
        }
    }

    public boolean isHomeScreen() {
        return homeScreen;
    }

    public void setHomeScreen(boolean homeScreen) {
        this.homeScreen = homeScreen;
    }

    // ---------------------------------------------------------------------------------------------
    // Back presses

    public void addBackPressedListener(@NonNull BackPressedListener listener) {
        // contains keeps a listener from being added twice; the test uses equals.
        if (!backPressedListeners.contains(listener)) {
            backPressedListeners.add(listener);
        }
    }

    public void addOnBackPressedListener(@NonNull BackPressedListener listener) {
        // Another name for addBackPressedListener.
        addBackPressedListener(listener);
    }

    public void removeBackPressedListener(@NonNull BackPressedListener listener) {
        backPressedListeners.remove(listener);
    }

    /** A popover on screen is dismissed by the next back press, before any other listener. */
    public void registerPopover(@NonNull BackPressedListener popover) {
        // Same duplicate check as for back-press listeners.
        if (!popovers.contains(popover)) {
            popovers.add(popover);
        }
    }

    public void unregisterPopover(@NonNull BackPressedListener popover) {
        popovers.remove(popover);
    }

    /**
     * Popovers first, then the listeners from the most recently added one, then
     * {@link #handleBackPress()}; the first that consumes the press ends it. Otherwise the default
     * back handling runs.
     */
    @Override
    public void onBackPressed() {
        // Walked on the list itself, newest popover first.
        for (int i = popovers.size() - 1; i >= 0; i--) {
            if (popovers.get(i).dismissIfShowing()) {
                return;
            }
        }
        // Walked in reverse on a copy: the latest listener belongs to what is on top, and a
        // listener may remove itself while handling the press.
        List<BackPressedListener> listeners = new ArrayList<>(backPressedListeners);
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).dismissIfShowing()) {
                return;
            }
        }
        if (handleBackPress()) {
            return;
        }
        // Reached only when nothing consumed the press.
        super.onBackPressed();
    }

    /** Subclass hook: return true when the back press was handled. */
    public boolean handleBackPress() {
        return false;
    }

    /** Finishes a back press that a subclass held back (for example until a save completed). */
    public void onBackPressedComplete() {
        // Calls super directly, skipping popovers, listeners and handleBackPress, so the held
        // press is not caught again.
        super.onBackPressed();
    }

    // ---------------------------------------------------------------------------------------------
    // Toolbar and content

    /**
     * The screen's toolbar: the one set with {@link #setToolbar} or {@link #setupToolbar}, else the
     * view with id toolbar in the content view. Null when there is none.
     */
    public FLToolbar getToolbar() {
        if (toolbar == null) {
            // A lookup that finds nothing leaves the field null, so the next call looks again.
            toolbar = findViewById(R.id.toolbar);
        }
        return toolbar;
    }

    public void setToolbar(@Nullable FLToolbar toolbar) {
        this.toolbar = toolbar;
    }

    /** Makes [toolbar] the screen's toolbar, titled with the activity title when it has none. */
    public void setupToolbar(@NonNull FLToolbar toolbar) {
        this.toolbar = toolbar;
        // A title already on the toolbar wins; otherwise the activity title is copied onto it.
        if (toolbar.getTitle() == null && getTitle() != null) {
            toolbar.setTitle(getTitle());
        }
    }

    /** Where screens add their own views to the toolbar: the toolbar itself, if there is one. */
    @Nullable
    public ViewGroup getToolbarContainer() {
        // The toolbar is returned as a ViewGroup, so screens can add their views to it directly.
        return getToolbar();
    }

    /**
     * The screens look up the views of their own layouts, which are there; Kotlin callers get
     * the view as not null, as with the platform's lookup before it was annotated.
     */
    @NonNull
    @Override
    public <T extends View> T findViewById(int id) {
        return super.findViewById(id);
    }

    /** Applies the "fullscreen" setting to the window: the status bar is hidden while it is on. */
    public void updateFullScreenMode() {
        // The setting is read on every call, so calling again after it changes updates the window.
        if (SettingsPreferences.getSettingsPreferences().getBoolean("fullscreen", false)) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** The root of the window's content (android.R.id.content). */
    public View getContentView() {
        return findViewById(android.R.id.content);
    }

    public View getContentRoot() {
        // Another name for getContentView.
        return getContentView();
    }

    /** The view that snackbars attach to. */
    public View getRootView() {
        // Another name for getContentView.
        return getContentView();
    }

    /** Remembers the screen's flip view. */
    public void registerFlipView(@Nullable View flipView) {
        this.flipView = flipView;
    }

    /** Shows [flipView] as the whole content of the screen. */
    public void setFlipViewAsContent(@NonNull View flipView) {
        // The view replaces any previous content view, then is remembered as the flip view.
        setContentView(flipView);
        registerFlipView(flipView);
    }

    /** Links the page the user is on to the activity; null clears the link. */
    public void setActivePage(@Nullable Object page) {
        this.activePage = page;
    }

    /**
     * Reloads the screen after its content changed elsewhere (for example sections hidden from
     * home): the progress dialog shown for the change is closed and the activity is recreated.
     */
    public void refresh() {
        // The dialog is closed even when the activity is no longer alive and recreate is skipped.
        dismissProgressDialog();
        if (isAlive()) {
            recreate();
        }
    }

    /** Lays the window out again, for example after a configuration change. */
    public void refreshWindowLayout() {
        // The orientation is reapplied before the layout pass, so the layout follows it.
        applyRequestedOrientation();
        View contentView = getContentView();
        if (contentView != null) {
            contentView.requestLayout();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Orientation

    /** Applied on every resume. */
    public void applyRequestedOrientation() {
        applyOrientation();
    }

    /** Goes back to this screen's usual orientation, after a screen mode that fixed another. */
    public void restoreOrientation() {
        // Applies the same orientation rule as every resume does.
        applyOrientation();
    }

    public void applyOrientation() {
        // A phone with a smallest width of 360 dp and autoRotate off gets portrait; a screen of
        // 600 dp or more follows the user whatever autoRotate says.
        setRequestedOrientation(autoRotate || isMultiPane() ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /** A tablet-sized screen (smallest width of 600 dp or more), laid out in several panes. */
    public boolean isMultiPane() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // ---------------------------------------------------------------------------------------------
    // Gestures

    /**
     * Swipe-back: a horizontal swipe from the leading edge goes back. Off unless a subclass turns
     * it on, and held off while gestures are disabled or something on screen (a carousel, active
     * horizontal content, a bottom sheet) needs the horizontal touches.
     */
    public boolean getSwipeBackEnabled() {
        return swipeBackEnabled;
    }

    public void setSwipeBackEnabled(boolean swipeBackEnabled) {
        this.swipeBackEnabled = swipeBackEnabled;
    }

    public boolean getGesturesEnabled() {
        return gesturesEnabled;
    }

    public void setGesturesEnabled(boolean gesturesEnabled) {
        this.gesturesEnabled = gesturesEnabled;
    }

    /** A carousel became active: it takes horizontal swipes until deactivated. */
    public void activateCarouselMode(boolean animate, boolean force) {
        carouselMode = true;
        // Any swipe being tracked is dropped, so a gesture begun before the carousel took over
        // cannot go back.
        cancelSwipe();
    }

    public void deactivateCarouselMode() {
        carouselMode = false;
    }

    /** Horizontally scrolling content became active: it takes horizontal swipes until deactivated. */
    public void onContentActivated(boolean animate, boolean force) {
        contentActive = true;
        // As with the carousel, any swipe being tracked is dropped.
        cancelSwipe();
    }

    public void onContentDeactivated() {
        contentActive = false;
    }

    /** A bottom sheet opened over the screen: no swipe-back until it closes. */
    public void onBottomSheetOpened(boolean animate, boolean force) {
        bottomSheetOpen = true;
        // As with the carousel, any swipe being tracked is dropped.
        cancelSwipe();
    }

    public void onBottomSheetClosed() {
        bottomSheetOpen = false;
    }

    /** A touch went down on a view that scrolls sideways: this gesture is not a swipe-back. */
    public void onTouchDown(boolean animate, boolean force) {
        cancelSwipe();
    }

    private boolean canSwipeBack() {
        // A swipe goes back only when this holds both when the touch goes down and when it goes
        // up.
        return swipeBackEnabled && gesturesEnabled && !carouselMode && !contentActive && !bottomSheetOpen;
    }

    private void cancelSwipe() {
        swipeTracking = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Subclasses may update swipeBackEnabled before calling super, so it is read here.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The edge band is 24 dp wide, which on a 3x screen is 72 px.
                float edge = 24 * getResources().getDisplayMetrics().density;
                boolean rtl = getWindow().getDecorView().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                float width = getWindow().getDecorView().getWidth();
                // In right-to-left layouts the leading edge is on the right; on a 1080 px wide
                // window at 3x a touch must go down at x 1008 or more.
                boolean atEdge = rtl ? ev.getX() >= width - edge : ev.getX() <= edge;
                swipeTracking = atEdge && canSwipeBack();
                // The down point is stored even when not tracking; only tracked gestures use it.
                swipeDownX = ev.getX();
                swipeDownY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Checked again, since swipe-back or gestures may have been switched off during
                // the gesture.
                if (swipeTracking && canSwipeBack()) {
                    swipeTracking = false;
                    float dx = ev.getX() - swipeDownX;
                    if (getWindow().getDecorView().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                        // Mirrored so that moving away from the leading edge is positive in both
                        // layout directions.
                        dx = -dx;
                    }
                    float dy = Math.abs(ev.getY() - swipeDownY);
                    int slop = ViewConfiguration.get(this).getScaledTouchSlop();
                    // A mostly horizontal swipe of at least a third of the screen goes back.
                    float minDistance = getWindow().getDecorView().getWidth() / 3f;
                    // On a 1080 px wide window, a swipe of 400 px with 150 px of vertical drift
                    // goes back, since 400 is over 360, over 300 and over the touch slop.
                    if (dx > minDistance && dx > 2 * dy && dx > slop) {
                        onBackPressed();
                        // The up event is consumed and never reaches the views.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelSwipe();
                break;
            default:
                break;
        }
        // Every other event, tracked or not, still reaches the views.
        return super.dispatchTouchEvent(ev);
    }

    // ---------------------------------------------------------------------------------------------
    // Dialogs

    /** A cancelable progress dialog. */
    @NonNull
    public ProgressDialogBuilder progressDialog() {
        // Cancelable, with no message until one is set.
        return new ProgressDialogBuilder(true);
    }

    @NonNull
    public ProgressDialogBuilder getProgressDialog() {
        // Another name for progressDialog.
        return progressDialog();
    }

    /** A progress dialog the user cannot dismiss while the work runs. */
    @NonNull
    public ProgressDialogBuilder getBlockingDialogBuilder() {
        return new ProgressDialogBuilder(false);
    }

    /** A cancelable progress dialog with the generic loading message. */
    @NonNull
    public ProgressDialogBuilder getLoadingDialog() {
        return new ProgressDialogBuilder(true).setMessage(R.string.loading);
    }

    /** A spinner without a message; {@link #hideLoadingIndicator()} closes it. */
    @NonNull
    public ProgressDialogBuilder loadingIndicator() {
        return new ProgressDialogBuilder(true);
    }

    public void hideLoadingIndicator() {
        dismissProgressDialog();
    }

    /** The screen's content has loaded: the loading indicator goes away. */
    public void finishLoading() {
        hideLoadingIndicator();
    }

    public void hideProgress() {
        // Another name for dismissProgressDialog, as are hideLoadingIndicator and finishLoading.
        dismissProgressDialog();
    }

    /** Shows [dialog] as the activity's progress dialog, replacing the one on screen. */
    public void showProgressDialog(@NonNull Dialog dialog) {
        // When the activity is finishing or gone, nothing is shown and the tracked dialog is kept.
        if (!isAlive()) {
            return;
        }
        // Showing the tracked dialog again does not dismiss it first.
        if (progressDialog != null && progressDialog != dialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = dialog;
        dialog.show();
    }

    /** Closes the activity's progress dialog, if one is showing. */
    public void dismissProgressDialog() {
        // The field is cleared before dismissing, so a dismiss listener that calls back in finds
        // nothing to close.
        Dialog dialog = progressDialog;
        progressDialog = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** Closes [dialog], and forgets it when it is the activity's progress dialog. */
    public void dismissProgressDialog(@Nullable DialogInterface dialog) {
        if (dialog == null) {
            return;
        }
        // A dialog other than the tracked one is closed without clearing the field.
        if (dialog == progressDialog) {
            progressDialog = null;
        }
        // A DialogInterface that is not a Dialog cannot be asked whether it is showing, so it is
        // always dismissed.
        if (!(dialog instanceof Dialog) || ((Dialog) dialog).isShowing()) {
            dialog.dismiss();
        }
    }

    /** Shows the dialog that [builder] builds, unless the activity is finishing or gone. */
    @Nullable
    public AlertDialog showDialog(@NonNull AlertDialog.Builder builder) {
        if (!isAlive()) {
            return null;
        }
        return builder.show();
    }

    // ---------------------------------------------------------------------------------------------
    // Permissions

    /**
     * Emits once whether [permission] is granted, asking the user when it is not granted yet.
     */
    @NonNull
    public Observable<Boolean> requestPermission(@NonNull String permission) {
        // Already granted: the answer comes at once and nothing is shown to the user.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return Observable.just(true);
        }
        // defer launches the request only on subscribe, and the answer stream is taken before the
        // launch so the reply cannot be missed; replay(1) with autoConnect shares that one request
        // and replays its answer to later subscribers.
        return Observable.defer(() -> {
            Observable<Boolean> result = permissionResults.take(1);
            permissionLauncher.launch(permission);
            return result;
        }).replay(1).autoConnect();
    }

    // ---------------------------------------------------------------------------------------------
    // Bug reports

    /**
     * Opens the issue reporter for this screen. Without [itemsOnPage] the items this screen shows
     * are sent; without [screenshot] the screen is captured now.
     */
    public void reportBug(@Nullable String itemsOnPage, @Nullable Uri screenshot) {
        Intent intent = new Intent(this, ReportIssueActivity.class);
        String items = itemsOnPage;
        // Only a caller that passes no items gets the screen's own items; an empty or null list
        // sends no extra.
        if (items == null) {
            List<FeedItem> feedItems = getItemsForUsage();
            if (feedItems != null && !feedItems.isEmpty()) {
                // Gson turns the FeedItem list into JSON text for the extra.
                items = new Gson().toJson(feedItems);
            }
        }
        if (items != null) {
            intent.putExtra(EXTRA_ITEMS_ON_PAGE, items);
        }
        // A screenshot passed in wins; otherwise the window is captured now, which gives null if
        // it has no size yet or the file cannot be written.
        Uri screenshotUri = screenshot != null ? screenshot : captureScreenshot();
        if (screenshotUri != null) {
            intent.putExtra(EXTRA_SCREENSHOT_URI, screenshotUri);
        }
        startActivity(intent);
    }

    /** Draws the window into a JPEG in the cache folder; null when that fails. */
    @Nullable
    private Uri captureScreenshot() {
        View root = getWindow().getDecorView();
        // A window that is not laid out yet has zero size, and createBitmap rejects zero
        // dimensions.
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return null;
        }
        // ARGB_8888 takes 4 bytes a pixel, so a 1080 x 1920 window needs about 8.3 MB.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file name is fixed, so each capture overwrites the one before.
        File file = new File(getCacheDir(), "bug_report_screenshot.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 85 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            return null;
        } finally {
            // recycle runs in finally, whether or not the write succeeded, after compress is done
            // with the pixels.
            bitmap.recycle();
        }
        return Uri.fromFile(file);
    }

    // ---------------------------------------------------------------------------------------------
    // What the screen shows. Subclasses override the hooks that fit them; the defaults fall back
    // from one to the next.

    /** The section this screen shows. */
    @Nullable
    public Section getSection() {
        // A subclass overrides either getSection or getCurrentSection; by default both give null.
        return getCurrentSection();
    }

    @Nullable
    public Section getCurrentSection() {
        return null;
    }

    /** The items this screen shows. */
    @Nullable
    public List<FeedItem> getFeedItems() {
        // The same fallback as getSection, for the items.
        return getCurrentFeedItems();
    }

    @Nullable
    public List<FeedItem> getCurrentFeedItems() {
        return null;
    }

    /** The items usage events and bug reports describe: the ones on screen. */
    @Nullable
    public List<FeedItem> getItemsForUsage() {
        // Falls back to getFeedItems and then to getCurrentFeedItems.
        return getFeedItems();
    }

    /** What kind of page this is for usage events ("section", "item" ...). */
    @Nullable
    public String getUsageType() {
        // Falls back through getNavPageId to getCurrentPageId, so by default it is null.
        return getNavPageId();
    }

    /** The id of the page for navigation events. */
    @Nullable
    public String getNavPageId() {
        return getCurrentPageId();
    }

    @Nullable
    public String getCurrentPageId() {
        return null;
    }

    /**
     * The name of this screen in usage events and logs. Screens name themselves through one of
     * the hooks below; the first one that gives a name wins.
     */
    @Nullable
    public String getPageName() {
        // Every hook is called before the first non-null one is chosen, in this order; a screen
        // that overrides only getUsageKey to return profile is named profile.
        String[] names = {getScreenName(), screenName(), getAnalyticsPageName(), getAnalyticsName(), getPageId(), getUsageName(), getUsageKey(), getSourceName(), getNavPageId()};
        for (String name : names) {
            if (name != null) {
                return name;
            }
        }
        // Null when no hook names the screen; navigateBack then uses unknown.
        return null;
    }

    @Nullable
    public String getScreenName() {
        return null;
    }

    @Nullable
    public String screenName() {
        return null;
    }

    @Nullable
    public String getAnalyticsPageName() {
        return null;
    }

    @Nullable
    public String getAnalyticsName() {
        return null;
    }

    @Nullable
    public String getPageId() {
        return null;
    }

    @Nullable
    public String getUsageName() {
        return null;
    }

    /** The key of this screen in usage events. */
    @Nullable
    public String getUsageKey() {
        return null;
    }

    /** The source that this screen reports its views under ("video" ...). */
    @Nullable
    public String getSourceName() {
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // View models

    /**
     * The view model that keeps this screen's result listeners across recreation. Screens with a
     * view model of their own that extends {@link ResultHolderViewModel} return it here.
     */
    @Nullable
    public ResultHolderViewModel getResultHolderViewModel() {
        // The default always gets a holder from getViewModelForActivity.
        return getViewModelForActivity();
    }

    @NonNull
    public ResultHolderViewModel getViewModelForActivity() {
        // createViewModel runs on every lookup, so an override that built a new object each time
        // would keep no listeners between calls.
        ViewModel viewModel = createViewModel();
        if (viewModel instanceof ResultHolderViewModel) {
            return (ResultHolderViewModel) viewModel;
        }
        // A ViewModelProvider scoped to this activity returns the same instance across
        // configuration changes, which is what keeps the listeners through recreation.
        return new ViewModelProvider(this).get(ResultHolderViewModel.class);
    }

    /** The screen's own view model, if it has one. */
    @Nullable
    public ViewModel createViewModel() {
        return null;
    }
}
