/*
 * Runs the first-launch onboarding screen. It is a horizontal FlipView, filled by
 * FirstLaunchCoverAdapter, whose first page is a cover and whose later pages hold the category
 * grid. onCreate stops early unless first launch is still pending and a first-launch config
 * exists. It then adds preselected sections to the manager's shared first-run list and may start a
 * referral URL lookup that can finish the activity. Tile clicks toggle sections in that shared
 * list and enable the adapter's done control once minSections are picked, while the sign-up and
 * login buttons open AccountLoginActivity with loginCallback. Enter and exit usage events fire on
 * page changes and in onResume and onPause, and usageLogged suppresses the lifecycle ones once a
 * login result or exit event is recorded.
 */
package flipboard.activities;

import kotlin.jvm.functions.Function1;

import onboarding.OnboardingManager;

import app.rx.Schedulers;

import app.rx.ApiSubscriber;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import app.ads2.FirstLaunchHelper;
import app.ads2.FirstLaunchHelper2;
import helpers.FlipitReferral;
import app.feed.text.UiUtils;
import app.firstlaunch.FirstLaunchCoverAdapter;

import flipboard.core.R;
import flipboard.flip.FlipView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.firstrun.SelectCategoriesGrid;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.model.LengthenURLResponse;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;

import app.rx.BackgroundSchedulers;

import kotlin.Unit;

import java.util.List;

/**
 * Activity for selecting categories on first launch.
 */
public class FirstLaunchCategoryPickerActivity extends FlipboardActivity {
    private FlipView flipView;
    private FirstLaunchCoverAdapter adapter;
    /**
     * Threshold for the adapter's done state; with 1, a single selected section is enough.
     */
    private static int minSections = 1;
    /**
     * Set by signUpWithFlipboard and read by onPause to mark the exit event successful; cleared on
     * every onResume. Being static, its value is shared by all instances.
     */
    private static boolean accountCreated;
    /**
     * Read by onDestroy to decide whether to schedule the reminder; onResume resets it to false.
     */
    private boolean reminderShown;
    private String navFrom;
    private String partnerId;
    /**
     * True after a successful login or after submitExitEvent; while true, onResume skips its enter
     * event and onPause skips its exit event.
     */
    private boolean usageLogged;
    private long launchTime = 0;
    private int pendingCount = 0;

    /**
     * Last page type reported to usage; the flip listener compares it with currentPageType so
     * events fire only when the page type really changes.
     */
    private PageType pageType;

    /**
     * currentPageType maps index 0 to cover and every other index to category_selector.
     */
    public enum PageType {
        cover,
        category_selector
    }

    /**
     * Result handler given to AccountLoginActivity. On success it marks usage as logged. A newly
     * created account continues through FirstLaunchHelper2, posted to the main thread. Logging
     * into an existing account ends first launch, clears the session flag and the stored referral
     * redirect key, and restarts LaunchActivity. On failure usageLogged goes back to false so the
     * lifecycle events fire again.
     */
    private Function1<LoginResult, Unit> loginCallback = new Function1<LoginResult, Unit>() {
        @Override
        public Unit invoke(LoginResult onboardingResult) {
            if (onboardingResult.isSuccess()) {
                usageLogged = true;
                if(!onboardingResult.getLoggedIntoExistingAccount()) {
                    FlipboardManager.getInstance().postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            FirstLaunchHelper2.start(FirstLaunchCategoryPickerActivity.this);
                        }
                    });

                } else {
                    FlipboardManager.getInstance().markFirstLaunchDone();

                    FlipboardManager.getInstance().setSessionFlag(false);

                    FlipboardManager.getInstance().getSharedPreferences().edit().remove("key_playstore_flipit_redirect").apply();

                    Intent launchIntent = LaunchActivity.createIntent(FirstLaunchCategoryPickerActivity.this, "firstlaunch");
                    // NEW_TASK together with CLEAR_TASK removes this activity and the rest of its
                    // task, so Back cannot return to onboarding.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    launchIntent.putExtra("from_first_launch", true);
                    startActivity(launchIntent);
                }
            } else {
                usageLogged = false;
            }

            return null;
        }
    };

    @Override
    public String getAnalyticsPageName() {
        return "firstlaunch";
    }

    /**
     * accountCreated is set before the login screen opens, so the onPause that follows reports
     * success 1. The saved bundle is cleared first.
     */
    public void signUpWithFlipboard() {
        accountCreated = true;
        FlipboardManager.getInstance().setSavedBundle(null);
        AccountLoginActivity.startForResult(this, "firstlaunch", null, true, true, false, false, false, 1337, loginCallback);
    }

    /**
     * Logs the exit event first, which also sets usageLogged. If the session flag is already set
     * it goes straight to FirstLaunchHelper2 instead of the login screen.
     */
    public void requestLogin() {
        submitExitEvent(false);
        if (FlipboardManager.getInstance().getSessionFlag()) {
            FirstLaunchHelper2.start(this);
        } else {
            AccountLoginActivity.startForResult(this, "firstlaunch", null, false, true, false, false, false, 1337, loginCallback);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Onboarding is shown only while first launch is pending; the method returns before any
        // view is built.
        if (!FlipboardManager.getInstance().isFirstLaunch()) {
            finish();
            return;
        }

        ConfigFirstLaunch config = OnboardingManager.configRepository.getFirstLaunchConfig();
        if (config == null) {
            FlipLog.mainLog.error("Exception loading first launch config, can't create a new flipboard now");
            finish();
            return;
        }

        autoRotate = false;

        // A logged-out user gets user data and the session flag cleared before any sections are
        // added.
        if (!service.getUser().isLoggedIn()) {
            service.clearUserData();
            service.setSessionFlag(false);
        }

        List<FirstRunSection> sectionsToChooseFrom = config.SectionsToChooseFrom;
        // Preselected sections are appended to the manager's shared list, so they count toward
        // minSections when the done state is set at the end of onCreate.
        for (FirstRunSection section : sectionsToChooseFrom) {
            if (section.preselected) {
                FlipboardManager.getInstance().getFirstRunSections().add(section);
            }
        }

        Intent intent = getIntent();
        navFrom = intent.getStringExtra("flipboard_nav_from");
        partnerId = intent.getStringExtra("usage_partner_id");

        // The lookup runs on the IO scheduler and delivers on the main thread. Its result is used
        // only within 2000 ms of the request: a reply after 800 ms opens the referral and finishes
        // this activity, while one after 2500 ms only logs the timeout and leaves onboarding on
        // screen.
        if (intent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            final long startTime = SystemClock.elapsedRealtime();
            OnboardingManager.referralApi.lengthenUrl(this)
                    .subscribeOn(BackgroundSchedulers.getIoScheduler())
                    .observeOn(Schedulers.getMainThread())
                    .subscribe(new ApiSubscriber<LengthenURLResponse>() {
                        @Override
                        public void onSuccess(LengthenURLResponse data) {
                            if (SystemClock.elapsedRealtime() - startTime > 2000) {
                                FlipLog.mainLog.info("FirstLaunchCategoryPickerActivity handle timeout");
                                return;
                            }
                            FlipLog.mainLog.info("FirstLaunchCategoryPickerActivity handling flipit referral");
                            FlipitReferral.open(FirstLaunchCategoryPickerActivity.this, data.result, "firstlaunch", null);
                            finish();
                        }

                        @Override
                        public void onError(Throwable e) {
                        }
                    });
        }

        flipView = new FlipView(this);
        flipView.setOrientation(FlipView.Orientation.HORIZONTAL);
        View header = new View(this);
        header.setBackgroundColor(UiUtils.getColorRes(this, R.color.header_grey));
        // Plain grey views are added as the FlipView's header and footer.
        flipView.addHeaderView(header, null);
        View footer = new View(this);
        footer.setBackgroundColor(UiUtils.getColorRes(this, R.color.header_grey));
        flipView.addFooterView(footer, null);

        setFlipViewAsContent(flipView);

        // When flipping settles (IDLE) and the page type differs from pageType, this submits an
        // exit event for the old type and an enter event for the new one, then stores the new
        // type. Leaving the category selector reports success 0 and leaving the cover reports
        // success 1. Entering the cover raises the stored app_view_count, for example from 3 to 4,
        // and reports 4.
        flipView.setOnStateChangedListener(new Function1<FlipView.ScrollState, Unit>() {
            @Override
            public Unit invoke(FlipView.ScrollState scrollState) {
                if (scrollState == FlipView.ScrollState.IDLE) {
                    PageType currentType = currentPageType();
                    if (pageType == currentType) {
                        return Unit.INSTANCE;
                    }

                    UsageEvent exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                            .set(UsageEvent.CommonEventData.type, pageType);
                    if (pageType == PageType.category_selector) {
                        exitEvent.set(UsageEvent.CommonEventData.success, 0);
                    } else if (pageType == PageType.cover) {
                        exitEvent.set(UsageEvent.CommonEventData.success, 1);
                    }

                    UsageEvent enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                            .set(UsageEvent.CommonEventData.type, currentType);
                    if (PageType.cover == currentPageType()) {
                        int viewCount = FlipboardManager.getInstance().getSharedPreferences().getInt("app_view_count", 0);
                        viewCount++;
                        FlipboardManager.getInstance().getSharedPreferences().edit().putInt("app_view_count", viewCount).apply();
                        enterEvent.set(UsageEvent.CommonEventData.view_count, viewCount);
                    }

                    // Both events carry the same method, new_user or existing_user, chosen from
                    // the current login state.
                    if (!FlipboardManager.getInstance().getUser().isLoggedIn()) {
                        exitEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                        enterEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                    } else {
                        exitEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                        enterEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                    }

                    exitEvent.submit();
                    enterEvent.submit();
                    pageType = currentType;
                }
                return Unit.INSTANCE;
            }
        });

        final View.OnClickListener onTileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTileClicked(v);
            }
        };

        final View.OnClickListener loginClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLogin();
            }
        };
        // Tells the reminder receiver when this launch came from a tap on the reminder
        // notification.
        if (UiUtils.consumeBooleanExtra(intent, "extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.onNotificationClicked();
        }

        final View.OnClickListener onBackClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked();
            }
        };

        final View.OnClickListener signUpClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUpWithFlipboard();
            }
        };

        adapter = new FirstLaunchCoverAdapter(this, config, signUpClickListener, loginClickListener, onTileClickListener, onBackClickListener);
        flipView.setAdapter(adapter);
        // A saved flip_position takes priority over the intent extra. The extra's default of -1
        // leaves the FlipView on its initial page, because only indexes >= 0 trigger a scroll.
        final int firstLaunchStartPage;
        if (savedInstanceState != null) {
            firstLaunchStartPage = savedInstanceState.getInt("flip_position");
        } else {
            firstLaunchStartPage = intent.getIntExtra("extra_first_launch_start_page", -1);
        }
        if (firstLaunchStartPage >= 0) {
            flipView.scrollToPage(firstLaunchStartPage, false);
        }

        // Evaluated after preselected sections were added; for example, one preselected section
        // with minSections 1 enables done at once.
        adapter.setDoneEnabled(FlipboardManager.getInstance().getFirstRunSections().size() >= minSections);
        setContentView(flipView);
        // Set after the start-page scroll, so the first IDLE callback compares against the page
        // actually shown.
        pageType = currentPageType();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Schedules a reminder only while first launch is still pending; onResume cancels it when
        // the user returns.
        if (!reminderShown && FlipboardManager.getInstance().isFirstLaunch()) {
            FirstLaunchReminderReceiver.scheduleReminder(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only logged-out users with no usage recorded get this event. Success is 1 if sign-up was
        // started (accountCreated) and 0 otherwise, and the method is always new_user.
        boolean loggedIn = FlipboardManager.getInstance().getUser().isLoggedIn();
        // not log cancel if user logs in or has submitted other action.
        if (!usageLogged && !loggedIn) {
            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.partner_id, partnerId)
                    .set(UsageEvent.CommonEventData.type, currentPageType());
            if (!accountCreated) {
                event.set(UsageEvent.CommonEventData.success, 0);
            } else {
                event.set(UsageEvent.CommonEventData.success, 1);
            }
            event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user).submit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen: it shows the first-launch dialogs, cancels any
        // pending reminder and resets both flags before the enter event is considered.
        FirstLaunchHelper.showFirstLaunchDialogs(this);
        FirstLaunchReminderReceiver.cancelReminder(this);
        reminderShown = false;
        accountCreated = false;
        boolean loggedIn = FlipboardManager.getInstance().getUser().isLoggedIn();
        if (!usageLogged) {
            PageType currentPageType = currentPageType();
            // The enter event fires for the cover only when logged out, and for the category
            // selector in either login state.
            if ((!loggedIn && PageType.cover == currentPageType) || (PageType.category_selector == currentPageType)) {
                UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .set(UsageEvent.CommonEventData.partner_id, partnerId)
                        .set(UsageEvent.CommonEventData.type, currentPageType);
                // Same app_view_count increment as in the flip listener, applied only to a
                // logged-out user on the cover.
                if (!loggedIn && PageType.cover == currentPageType) {
                    int viewCount = prefs.getInt("app_view_count", 0);
                    viewCount++;
                    prefs.edit().putInt("app_view_count", viewCount).apply();
                    event.set(UsageEvent.CommonEventData.view_count, viewCount);
                }
                if (!loggedIn) {
                    event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                } else {
                    event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                }
                event.submit();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back as flip_position in onCreate to restore the page.
        outState.putInt("flip_position", flipView.getCurrentPageIndex());
    }

    public void onBackClicked() { }

    /**
     * The tile's tag holds its FirstRunSection. It is toggled, and the tile is redrawn through
     * SelectCategoriesGrid with the new selected state.
     */
    public void onTileClicked(View tileView) {
        FirstRunSection section = (FirstRunSection) tileView.getTag();
        final boolean selected = toggleSection(section);

        FLStaticTextView titleTextView = (FLStaticTextView) tileView.findViewById(R.id.first_run_tile_title);
        SelectCategoriesGrid.applyTileState(this, tileView, titleTextView, section, selected);
    }

    /**
     * A successful remove means the section was selected, so it becomes unselected; otherwise it
     * is added. Done is re-evaluated on each toggle: removing the only selection drops the size
     * from 1 to 0 and disables it.
     */
    private boolean toggleSection(FirstRunSection section) {
        boolean selected;
        if (FlipboardManager.getInstance().getFirstRunSections().remove(section)) {
            selected = false;
        } else {
            FlipboardManager.getInstance().getFirstRunSections().add(section);
            selected = true;
        }

        adapter.setDoneEnabled(FlipboardManager.getInstance().getFirstRunSections().size() >= minSections);

        return selected;
    }

    /**
     * Always reports category_selector with success 1, whatever page is showing. It sets
     * usageLogged so that onPause and onResume skip their own events afterwards.
     */
    private void submitExitEvent(boolean existingUser) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.partner_id, partnerId)
                .set(UsageEvent.CommonEventData.type, PageType.category_selector);
        if (existingUser) {
            event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
        } else {
            event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
        }
        event.set(UsageEvent.CommonEventData.success, 1).submit();
        usageLogged = true;
    }

    /**
     * Any index other than 0, including the last page, counts as category_selector.
     */
    public final PageType currentPageType() {
        if (flipView.getCurrentPageIndex() == 0) {
            return PageType.cover;
        } else {
            return PageType.category_selector;
        }
    }
}
