/*
 * Holds one user's session: the subscribed sections, linked accounts, magazines and the
 * server-synced user state, each mirrored in local database tables. Local edits go through
 * runStateChange, which applies the change under a shared lock, builds a pending state from the
 * section list and schedules a timer that uploads it with putStateAsync. Downloads go the other
 * way, through syncWithServer or fetchUserInfo into applyServerState, which rebuilds the section
 * list to match the server. Sync progress is published as SyncStatus to stateListeners, to
 * registered observers and to one-shot callbacks. Other screens learn of changes through the
 * static task queue and through eventBus, which relays item actions and filter events. The
 * constructor loads user state, then accounts, then sections, because loading sections drops those
 * backed by an account that is not linked.
 */
package flipboard.service;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.rx.BackgroundSchedulers;

import com.flipboard.data.models.ValidSectionLink;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.reflect.TypeToken;

import common.Callback;
import app.ads2.CrashReporter;
import app.ads2.OnboardingState;
import app.ads2.SignInManager;
import app.ads2.UiHelper;

import events.ActionSubject;
import app.rx.ApiSubscriber;
import app.rx.EventSubject;

import flipboard.core.R;
import flipboard.io.CacheManager;
import flipboard.io.ItemCache;
import flipboard.json.Json;
import flipboard.model.Ad;
import flipboard.model.DefaultSectionInfo;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MagazineListResult;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import flipboard.model.UserService;
import flipboard.model.UserState;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.UnreadNotificationsResponse;
import flipboard.model.utils.ConversionHelper;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import retrofit2.Response;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

import okhttp3.ResponseBody;

import app.notifications.NotificationsManager;

import app.push.PushHelper;

import ads.reporting.SectionActionsKt;

import io.reactivex.rxjava3.core.Observable;

import app.rx.Schedulers;

import app.math.Observer;
import app.math.ObserverList;
import app.math.StringFormatter;
import app.math.ViewRecycler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Observers registered through the ObserverList base hear every SyncStatus passed to
 * setSyncStatus, at the same time as stateListeners.
 */
public class UserSession extends ObserverList<UserSession, UserSession.SyncStatus, Object> {
    /**
     * One static queue is shared by every session, so each emitted scope carries the session it
     * belongs to, and a subscriber of any alias below sees the events of all sessions.
     */
    public static final EventSubject<UserScope> taskQueue = new EventSubject<>();
    /** The same queue, as the section pages name it: follow changes come as SectionUserScope. */
    public static final EventSubject<UserScope> globalEventBus = taskQueue;
    /**
     * Everything emitted on the task queue (user, section, board and account scopes), for screens
     * that update themselves when the user changes.
     */
    public static final Observable<UserScope> events = taskQueue.asObservable();
    public static final Observable<UserScope> userScopes = events;
    /**
     * Static holder that gives the same event stream through an instance method.
     */
    public static final Companion Companion = new Companion();
    public static final FlipLog LOG = FlipLog.getLog("service");
    /**
     * The app-wide manager, captured once at construction. It supplies the database transactions,
     * the upload timer, background posting and main-thread posting used throughout.
     */
    final FlipboardManager db;
    /**
     * Receives every status passed to setSyncStatus, SYNC_STARTED included, unlike the one-shot
     * callbacks, which only hear outcomes.
     */
    public final EventSubject<SyncStatus> stateListeners;
    /**
     * The constructor forwards both action subjects into eventBus, so a listener on eventBus sees
     * item actions and filter events in one stream.
     */
    public final ActionSubject<ItemActionEvent, ItemActionType> itemActions;
    public final ActionSubject<FilterEvent, FilterEvent.FilterEventType> filterEvents;
    /**
     * The user's item events: item actions (ItemActionEvent) and filter events (hidden items,
     * muted sources). Screens post item actions here and listen for both.
     */
    public final EventSubject<Object> eventBus = new EventSubject<>();
    /**
     * Keyed by Account.getAccountKey(). setServices compares these keys with "service:userid"
     * strings to find accounts that the server no longer lists.
     */
    public final Map<String, Account> accounts;
    /**
     * Guards pendingState, syncTimerTask and nextSyncTime together, and serialises every
     * StateChange so the pending state is built from a section list that no other change is
     * editing.
     */
    final Object lock;
    /**
     * Sections created for viewing but not subscribed. findSection searches them after the
     * subscribed list, so repeated lookups of one remote id reuse the same object.
     */
    private final List<Section> pendingSections;
    /**
     * One-shot sync callbacks, drained on the next SYNC_FAILED or SYNC_SUCCEEDED. The list is
     * guarded by its own monitor, not by lock.
     */
    private final ArrayList<Observer<UserSession, SyncStatus, Object>> pendingCallbacks;
    /**
     * Last state accepted from or by the server, null until one is loaded or received. Its
     * revision goes with every download request, and -1 stands for none.
     */
    UserState currentState;
    /**
     * Local changes not yet uploaded. While non-null, syncWithServer and fetchUserInfo refuse to
     * download, so a server reply cannot replace edits that were never sent.
     */
    public UserState pendingState;
    /**
     * At most one scheduled upload. A replaced task sees that it is no longer this field and does
     * nothing.
     */
    TimerTask syncTimerTask;
    /**
     * Null or "0" means no server user (see hasUid). setUid sets it once, and after that only the
     * same value is accepted.
     */
    public String uid;
    /**
     * Subscribed sections in display order, with the cover story first at position 0.
     * Copy-on-write, so loops see a snapshot while sections are added or deleted. sortSections
     * swaps in a new list object, so don't keep a reference to this one.
     */
    public List<Section> sections;
    AtomicInteger magazineFetchCount;
    /**
     * When true, runStateChange builds a pending state even without a uid or when shouldSync
     * holds.
     */
    public boolean offlineSync;
    /**
     * Wall-clock millis at which the pending upload was created, 0 when nothing is owed. It is
     * stored as whole seconds in the syncNeeded column.
     */
    long nextSyncTime;
    /**
     * Present after loadSections. It is kept at position 0, deleteSection refuses to remove it,
     * and it is left out of uploaded states.
     */
    Section coverStory;
    /**
     * Millis of the last cover-story refresh. It is persisted in seconds, so sub-second precision
     * is lost on reload; e.g. 1234567 ms comes back as 1234000.
     */
    long lastRefreshTime;
    /**
     * Null until loaded from the database or fetched. getMagazines and findMagazineByTarget treat
     * null as not yet loaded and start a fetch.
     */
    List<Magazine> magazines;
    List<Magazine> contributorMagazines;
    /**
     * Set when fetchUserInfo starts a request. shouldRefresh measures its two-minute gap from
     * here.
     */
    private long lastFetchTime;
    /**
     * Cached only after a response that passes isValid; resetRecommendedBoards clears it.
     */
    private RecommendedBoards recommendedBoards;
    /**
     * Read by syncWithServer to refuse a second download while one is SYNC_STARTED.
     */
    private SyncStatus syncStatus;
    /**
     * True only while applyServerState rebuilds the section list. runStateChange then returns
     * without building a pending state, so changes that came from the server are not uploaded
     * back.
     */
    private boolean syncing;
    private SharedPreferences prefs;
    /**
     * Pool of reusable MutedAuthor probes for isItemMuted, which runs once per feed item checked.
     */
    private ViewRecycler<Class> classCache;
    /**
     * This flag and the two below are refreshed from the server's user info in fetchUserInfo.
     */
    public boolean privateProfile;
    public boolean meldeTorEligible;
    public boolean meldeTorEnabled;

    /**
     * Each load step reads rows keyed by uid, so a session without a uid starts with no state and
     * no stored sections beyond those loadSections itself creates.
     */
    public UserSession(String uid) {
        this.db = FlipboardManager.getInstance();
        this.classCache = new ViewRecycler<>(1, 3);
        this.offlineSync = false;
        this.stateListeners = new EventSubject<>();
        this.sections = new CopyOnWriteArrayList<>();
        this.pendingSections = new CopyOnWriteArrayList<>();
        this.accounts = new ConcurrentHashMap<>(30);
        this.lock = new Object();
        this.magazineFetchCount = new AtomicInteger();
        this.prefs = FlipboardManager.getInstance().getSharedPreferences();
        this.itemActions = new ActionSubject<>();
        this.filterEvents = new ActionSubject<>();
        // Method references forward every action into eventBus for as long as the subjects live.
        this.itemActions.asObservable().subscribe(this.eventBus::emit);
        this.filterEvents.asObservable().subscribe(this.eventBus::emit);
        this.pendingCallbacks = new ArrayList<>();

        // Only a real uid, meaning neither empty nor "0", is handed to the crash reporter.
        if (!TextUtils.isEmpty(uid) && !uid.equals("0")) {
            CrashReporter.setUserId(uid);
        } else if (!TextUtils.isEmpty(this.uid) && !this.uid.equals("0")) {
            CrashReporter.setUserId("");
        }

        this.uid = uid;
        // The userstate row must exist before the later updateRows calls for syncNeeded and
        // lastRefresh, since those update and never insert.
        this.ensureUserStateRow();
        this.loadUserState();
        // Accounts load before sections, because loadSections drops account-backed sections whose
        // service has no account.
        this.loadAccounts();
        // Magazines load on a background thread, and MessageRequest tells listeners when they are
        // ready.
        this.loadDataAsync(true);
        this.loadSections();
        // Passing null runs no change but builds and schedules the pending state from the sections
        // just loaded.
        if (this.nextSyncTime > 0L) {
            this.runStateChange(null);
        }
        // The starting status only reflects whether a saved state exists; no request has been made
        // yet.
        this.syncStatus = this.hasUserState() ? SyncStatus.SYNC_SUCCEEDED : SyncStatus.SYNC_FAILED;
        final SharedPreferences p = db.getSharedPreferences();
        // The flag is written before the task is posted, so the clearing runs at most once per
        // preference store, even if it fails.
        if (!p.getBoolean("has_cleared_old_item_storage", false)) {
            p.edit().putBoolean("has_cleared_old_item_storage", true).apply();
            FlipboardManager.getInstance().postAsync(new Runnable() {
                @Override
                public void run() {
                    UserSession.this.clearOldItemStorage();
                }
            });
        }

    }

    /**
     * Replaces any scheduled upload with a new one that fires after delay ms; with no pending
     * state it only cancels. When the task fires while offline it returns and leaves pendingState
     * in place, for rescheduleSync or the next state change.
     */
    private void scheduleSync(long delay) {
        synchronized (this.lock) {
            if (this.syncTimerTask != null) {
                this.syncTimerTask.cancel();
            }

            if (this.pendingState != null) {
                this.syncTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                            return;
                        }

                        synchronized (UserSession.this.lock) {
                            // A cancelled task may already be running. The identity check turns a
                            // replaced task into a no-op, so only the latest schedule uploads.
                            if (this != UserSession.this.syncTimerTask) {
                                return;
                            }

                            // The pending state is taken and cleared under the lock before the
                            // upload starts. A change made during the upload therefore builds a
                            // fresh pending state rather than being merged into the one in flight.
                            UserSession.this.syncTimerTask = null;
                            final UserState state = UserSession.this.pendingState;
                            UserSession.this.pendingState = null;
                            UserSession.this.nextSyncTime = 0L;
                            UserSession.putStateFor(UserSession.this, state);
                        }
                    }
                };
                db.getTimer().schedule(this.syncTimerTask, delay);
            }

        }
    }

    /**
     * Adapter for the map step in addSectionAsync; the Section arrives as the last argument.
     */
    private Section createAndAddSection(boolean trackSubscription, boolean refresh, String navFrom, String adMetricValues, Ad ad, String method, Section s) {
        return this.addSectionWithFollow(s, trackSubscription, refresh, navFrom, adMetricValues, ad, method);
    }

    /**
     * Inserts an empty userstate row for this uid when none exists, so later row updates have
     * something to update. Without a uid nothing is written.
     */
    private void ensureUserStateRow() {
        if (!this.hasUid()) {
            return;
        }

        this.db.runInTransaction("userstate", true, new DatabaseHandler() {
            @Override
            public void loadRow() {
                this.runRawQuery("select uid from userstate where uid = ?", UserSession.this.uid);
                if (!this.cursor.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    cv.put("uid", UserSession.this.uid);
                    this.insertRow(cv);
                    UserSession.LOG.info("created userstate for uid=%s", UserSession.this.uid);
                }

            }
        });
    }

    /**
     * Reads the saved state blob, the owed-sync time and the last refresh time for this uid. A
     * missing row or a null blob leaves currentState null.
     */
    private void loadUserState() {
        if (!this.hasUid()) {
            return;
        }

        this.db.runInTransaction("userstate", true, new DatabaseHandler() {
            @Override
            public void loadRow() {
                this.runRawQuery("SELECT * FROM userstate where uid = ?", UserSession.this.uid);
                if (this.cursor.moveToNext()) {
                    UserSession.LOG.info("cursor count: %d", this.cursor.getCount());
                    byte[] stateBytes = this.getBlob("state");
                    if (stateBytes != null) {
                        UserSession.this.currentState = Json.fromBytesAs(stateBytes, UserState.class);
                    }

                    // The int is widened to long by the 1000L literal, like lastRefresh below. The
                    // owed upload is scheduled by the constructor once sections are loaded.
                    UserSession.this.nextSyncTime = this.getInt("syncNeeded") * 1000L;

                    UserSession.this.lastRefreshTime = this.getInt("lastRefresh") * 1000L;
                    UserSession.LOG.info("last refresh: %s", new Date(UserSession.this.lastRefreshTime));
                }

            }
        });
        if (this.currentState != null) {
            LOG.info("Revision %d", this.currentState.getRevision());
            // With a state loaded, the manager reconciles push settings against it.
            this.db.ensurePushSettings(this);
        } else {
            LOG.info("No existing user state for: %s", this.uid);
        }

    }

    /**
     * Searches by exact remote id in this order: subscribed sections, pending sections, the
     * notifications manager, then the section cache. A null id returns null without searching.
     * findSectionByRemoteId adds the prefix fallback on top.
     */
    public Section findSection(String remoteId) {
        if (remoteId != null) {
            for (Section section : this.sections) {
                if (remoteId.equals(section.getRemoteId())) {
                    return section;
                }
            }

            for (Section section : this.pendingSections) {
                if (remoteId.equals(section.getRemoteId())) {
                    return section;
                }
            }

            Section section = NotificationsManager.getInstance().findSectionByFeedId(remoteId);
            if (section != null) {
                return section;
            }
            return CacheManager.findSection(remoteId);
        }

        return null;
    }

    private UserService findServiceAccount(String name) {
        for (int i = 0; i < this.accounts.size(); ++i) {
            Account account = this.accounts.get(i);
            if (account != null) {
                UserService uservice = account.getUserService();
                if (uservice != null && uservice.getService() != null && uservice.getService().equalsIgnoreCase(name)) {
                    return uservice;
                }
            }
        }

        return null;
    }

    /**
     * Calls back for each account-backed section of the service, subscribed ones first, then
     * pending ones. service must not be null, since equals is called on it.
     */
    private void visitSectionsByService(String service, Callback<Section> callback) {
        for (Section section : this.sections) {
            if (section.isAccountBacked() && service.equals(section.getService())) {
                callback.accept(section);
            }
        }

        for (Section section : this.pendingSections) {
            if (section.isAccountBacked() && service.equals(section.getService())) {
                callback.accept(section);
            }
        }

    }

    /**
     * Returns false for the cover story, or when the section is not in the subscribed list. On
     * success the row is deleted, the cached items are cleared and listeners hear a titles change
     * and a SectionUserScope for the section.
     */
    private boolean deleteSection(final Section s, boolean changePositions, final boolean recordAction, final String navFrom, final String method) {
        if (s == this.coverStory) {
            return false;
        } else if (!this.runStateChange(new StateChange() {
            @Override
            public boolean run() {
                // indexOf relies on Section.equals. A miss returns false from the change, and the
                // database row is then left alone.
                int position = UserSession.this.sections.indexOf(s);
                if (position < 0) {
                    UserSession.LOG.error("failed to find section for deleting: %s", s.getRemoteId());
                    return false;
                } else {
                    UserSession.this.sections.remove(position);
                    s.setSubscribed(false);
                    UserSession.LOG.debug("removed section: %s", s);
                    // recordAction false is used by internal rebuilds (applyServerState,
                    // removeDuplicateSections, refreshSections), which send no unsubscribe usage
                    // event.
                    if (recordAction) {
                        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.section);
                        event.set(UsageEvent.CommonEventData.section_id, s.getRemoteId());
                        event.set(UsageEvent.CommonEventData.partner_id, s.getPartnerId());
                        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                        event.set(UsageEvent.CommonEventData.type, s.getType());
                        if (s.getAdId() > 0) {
                            event.set(UsageEvent.CommonEventData.ad_id, s.getAdId());
                        }

                        event.set(UsageEvent.CommonEventData.ad_type, s.getAdType());
                        event.set(UsageEvent.CommonEventData.referring_section_id, s.getReferringSectionId());
                        if (method != null) {
                            event.set(UsageEvent.CommonEventData.method, method);
                        }

                        event.submit();
                    }

                    return true;
                }
            }
        })) {
            return false;
        } else {
            this.db.runInTransaction("sections", true, new DatabaseHandler() {
                @Override
                public void loadRow() {
                    // Rows are addressed by the local id assigned when the section was inserted.
                    this.deleteRow("id = ?", new String[]{String.valueOf(s.getLocalId())});
                }
            });
            ItemCache.clearSection(s);
            // Renumbering positions also emits TitlesChangedRequest (through moveSections), so the
            // else branch emits it directly only when no renumbering is done.
            if (changePositions) {
                moveSections(this.sections, true);
            } else {
                taskQueue.emit(new TitlesChangedRequest(this));
            }

            // Local id 0 marks the section as no longer stored. SectionUserScope listeners see
            // the unsubscribed state.
            s.setLocalId(0);
            taskQueue.emit(new SectionUserScope(this, s));
            return true;
        }
    }

    // Accessors used by the anonymous classes of this session.
    static List<Section> getPendingSections(UserSession session) {
        return session.pendingSections;
    }

    /**
     * Fire-and-forget upload. Success and failure are handled inside putStateAsync's callbacks.
     */
    private void putState(UserState state) {
        this.putStateAsync(state).subscribe(new ApiSubscriber<>());
    }

    static void setRecommendedBoards(UserSession session, RecommendedBoards boards) {
        session.recommendedBoards = boards;
    }

    static void updateCrashlyticsUsername(UserSession session, Account account) {
        session.setCrashlyticsUsername(account);
    }

    static void clearCrashlyticsUsername(UserSession session, Account account) {
        session.clearCrashlyticsUsernameFor(account);
    }

    static boolean deleteSectionFor(UserSession session, Section section, boolean changePositions, boolean recordAction, String navFrom, String method) {
        return session.deleteSection(section, changePositions, recordAction, navFrom, method);
    }

    static void putStateFor(UserSession session, UserState state) {
        session.putState(state);
    }

    /**
     * Only the Flipboard account's screen name is recorded; accounts of other services are
     * ignored.
     */
    private void setCrashlyticsUsername(Account acct) {
        if ("flipboard".equals(acct.getService())) {
            CrashReporter.setCustomKey("username", acct.getScreenName());
        }

    }

    /**
     * Requires currentState to be non-null, which isItemHidden checks. The checks run in order:
     * hidden source URL, the item's own author, its author section link, then muted source
     * domains. Everything after the URL runs only when checkMutedAuthors is set.
     */
    private boolean isItemMuted(FeedItem item, boolean checkMutedAuthors) {
        if (item.getSourceURL() != null && this.currentState.isHiddenURL(item.getSourceURL())) {
            return true;
        }
        if (checkMutedAuthors) {
            // A pooled probe avoids one allocation per item. It is returned to the pool before the
            // method returns, so it must not escape this method.
            UserState.MutedAuthor target = this.classCache.obtain(UserState.MutedAuthor.class, UserState.MutedAuthor.class);
            if (target == null) {
                target = new UserState.MutedAuthor();
            }

            target.authorID = item.getUserid();
            target.authorUsername = item.getAuthorUsername();
            target.authorDisplayName = item.getAuthorDisplayName();
            target.serviceName = item.getService();
            boolean muted = this.currentState.isAuthorMuted(target);
            if (!muted) {
                // The item's own author fields did not match, so the fields of the author section
                // link are tried, which may name the author differently.
                FeedSectionLink authorSectionLink = item.getAuthorSectionLink();
                if (authorSectionLink != null) {
                    target.authorID = authorSectionLink.userID;
                    target.authorUsername = authorSectionLink.authorUsername;
                    target.authorDisplayName = authorSectionLink.authorDisplayName;
                    target.serviceName = authorSectionLink.service;
                }

                // Without a link the probe still holds the item's fields, which were already
                // checked, so muted stays false on that path.
                muted = authorSectionLink != null && this.currentState.isAuthorMuted(target);
                if (!muted && item.getSourceDomain() != null) {
                    // Domains are compared by exact string, so a subdomain of a muted domain does
                    // not match.
                    muted = this.currentState.state != null && this.currentState.state.data != null && this.currentState.state.data.mutedSourceDomains.contains(item.getSourceDomain());
                }
            }

            this.classCache.recycle(UserState.MutedAuthor.class, target);
            return muted;
        }
        return false;
    }

    /**
     * Clears the name only for the Flipboard account, mirroring setCrashlyticsUsername.
     */
    private void clearCrashlyticsUsernameFor(Account acct) {
        if ("flipboard".equals(acct.getService())) {
            CrashReporter.setCustomKey("username", "");
        }

    }

    /**
     * Subscribes a section at a list index and stores it. If a matching section is already
     * subscribed, that one is returned and nothing changes, so callers compare the result with
     * their argument to learn whether it was new, as applyServerState does. index must not exceed
     * the list size, or the list insert throws.
     */
    private Section addSectionInternal(final Section s, final int index, boolean changePositions, final boolean trackSubscription, boolean refresh, final String navFrom, final String adMetricValues, final String method, final boolean stripMethodPrefix) {
        LOG.debug("requesting addSection for section %s, for index %d", s.getDisplayTitle(), index);

        for (Section existingSection : this.sections) {
            if (existingSection.matchesSection(s)) {
                return existingSection;
            }
        }

        this.runStateChange(new StateChange() {
            @Override
            public boolean run() {
                int position;
                // The cover story always goes first and is not marked subscribed; every other
                // section is.
                if (s == UserSession.this.coverStory) {
                    position = 0;
                } else {
                    position = index;
                    // A negative index (-1, -2) appends at the end; 0 inserts right after the cover stories
                    if (position <= 0) {
                        if (position < 0) {
                            position = UserSession.this.sections.size();
                        } else {
                            position = 1;
                        }
                    }

                    s.setSubscribed(true);
                }

                // The state change always reports true, so each add schedules an upload when the
                // session can sync.
                UserSession.this.sections.add(position, s);
                s.setPosition(position);
                return true;
            }
        });

        // The row stores uid, position and the toc descriptor JSON. insertRow's return becomes the
        // local id used by later updates and deletes.
        this.db.runInTransaction("sections", true, new DatabaseHandler() {
            @Override
            public void loadRow() {
                ContentValues values = new ContentValues();
                values.put("uid", UserSession.this.uid);
                values.put("pos", s.getPosition());
                values.put("descriptor", Json.toJsonBytes(s.getTocSection()));
                s.setLocalId(this.insertRow(values));
                // A negative id means the insert failed; the usage event and the log line are then
                // skipped.
                if (s.getLocalId() >= 0) {
                    if (trackSubscription) {
                        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.section);
                        event.set(UsageEvent.CommonEventData.section_id, UiHelper.stripAuthPrefix(s.getRemoteId()));
                        // stripMethodPrefix lets callers record the method as given;
                        // addSectionAtEnd passes false from the followSection overload.
                        event.set(UsageEvent.CommonEventData.method, stripMethodPrefix ? UiHelper.stripAuthPrefix(method) : method);
                        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                        event.set(UsageEvent.CommonEventData.type, s.getType());
                        if (s.getAdId() > 0) {
                            event.set(UsageEvent.CommonEventData.ad_id, s.getAdId());
                        }

                        event.set(UsageEvent.CommonEventData.ad_type, s.getAdType());
                        event.set(UsageEvent.CommonEventData.referring_section_id, s.getReferringSectionId());
                        event.submit(true);
                        AdManager.logAdMetricSimple(adMetricValues, null, false, false);
                    }

                    UserSession.LOG.info("just inserted section %s gets ID: %d: %s", new Object[]{s.getRemoteId(), s.getLocalId(), s.getFeedSection()});
                }
            }
        });
        // The section's items are saved to the item cache right after the row is written.
        ItemCache.saveItems(s, true);
        taskQueue.emit(new SectionUserScope(this, s));
        // With changePositions, positions are renumbered and listeners hear about it through
        // moveSections. Without it, a titles change is emitted only when refresh is asked for.
        if (changePositions) {
            this.moveSections(this.sections, refresh);
        } else if (refresh) {
            taskQueue.emit(new TitlesChangedRequest(this));
        }

        // Temporary sections, the cover story and sessions without a uid get no refresh request.
        if (refresh && !s.isTemporary() && !s.isCoverStories() && this.hasUid()) {
            FlipboardManager.getInstance().refreshSections(Collections.singletonList(s));
        }

        return s;
    }

    /**
     * No duplicate check is made here; the getOrCreate methods look the id up with
     * findSectionByRemoteId first.
     */
    public void addPendingSection(Section s) {
        this.pendingSections.add(s);
    }

    /**
     * Contributor magazine ids carry the auth/ prefix, so the section id is prefixed before
     * comparing; e.g. "flipboard/mag" becomes "auth/flipboard/mag". False while the contributor
     * list is not loaded.
     */
    public boolean isInContributorMagazines(Section s) {
        if (this.contributorMagazines != null) {
            String sectionId = s.getRemoteId();
            if (!sectionId.startsWith("auth/")) {
                sectionId = "auth/" + sectionId;
            }

            for (Magazine m : this.contributorMagazines) {
                if (m.remoteid.equals(sectionId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Replaces the stored rows for this uid and flag: it deletes them, then inserts each
     * magazine's JSON in list order, and loadMagazines restores that order through the id
     * ordering.
     */
    public void saveMagazines(final List<Magazine> magazines, final boolean contributor) {
        FlipboardManager.getInstance().queryTable("magazines", new DatabaseHandler() {
            @Override
            protected void loadRow() {
                if (this.tableExists("magazines")) {
                    // The flag in the where clause keeps own and contributor lists apart, so
                    // saving one list never touches the other.
                    this.deleteRows("uid = ? AND contributor = ?", new String[]{UserSession.this.uid, contributor ? "1" : "0"});
                    int i = 0;

                    for (int l = magazines.size(); i < l; ++i) {
                        Magazine mag = magazines.get(i);
                        ContentValues cv = new ContentValues();
                        cv.put("uid", UserSession.this.uid);
                        cv.put("contributor", contributor);
                        cv.put("descriptor", Json.toJsonBytes(mag));
                        this.insertRow(cv);
                    }

                } else {
                    UserSession.LOG.error("Unable to save magazines because table doesn't exist");
                }
            }
        });
    }

    /**
     * The callback is registered as a pending one-shot. The same lock
     * guards the list that setSyncStatus drains.
     */
    public void addSyncCallback(Observer<UserSession, SyncStatus, Object> callback) {
        synchronized (this.pendingCallbacks) {
            this.pendingCallbacks.add(callback);
        }
    }

    /**
     * Only contributor magazines are searched, so the user's own magazines are not magazine
     * targets here. False while that list is not loaded.
     */
    public boolean isMagazineTarget(String magazineTarget) {
        if (this.contributorMagazines != null) {
            for (Magazine m : this.contributorMagazines) {
                if (m.magazineTarget != null && m.magazineTarget.equals(magazineTarget)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Called with a revision reported from elsewhere. Any difference from the local revision, or
     * no local state at all, starts a download; equal revisions do nothing.
     */
    public void onRevisionMismatch(int revision) {
        if (this.currentState == null || revision != this.currentState.getRevision()) {
            LOG.info("revision mismatch: syncing");
            this.syncNow();
        }
    }

    /**
     * Each row becomes an Account stored by its account key, so a later row with the same key
     * replaces an earlier one. The Flipboard account's name also goes to the crash reporter.
     */
    void loadAccounts() {
        this.db.runInTransaction("accounts", true, new DatabaseHandler() {
            @Override
            public void loadRow() {
                this.runRawQuery("SELECT * FROM ACCOUNTS where uid = ?", UserSession.this.uid);

                while (this.cursor.moveToNext()) {
                    Account account = new Account(UserSession.this, this);
                    UserSession.this.accounts.put(account.getAccountKey(), account);
                    UserSession.updateCrashlyticsUsername(UserSession.this, account);
                }

            }
        });
        LOG.debug("Loaded %,d accounts from database", this.accounts.size());
    }

    /**
     * With null, every non-Flipboard section whose service has an account is marked linked. With
     * an account, only account-backed sections of that account's service are. Nothing here ever
     * marks a section unlinked.
     */
    void updateSectionsForAccount(Account acct) {
        for (Section s : this.sections) {
            if (acct == null) {
                if (!"flipboard".equals(s.getService()) && this.hasAccount(s.getService())) {
                    s.setAccountLinked(true);
                }
            } else if (s.isAccountBacked() && s.getService().equals(acct.getService())) {
                s.setAccountLinked(true);
            }
        }

    }

    /**
     * Both lists are built locally and assigned only at the end, so readers never see half-filled
     * lists. A missing table leaves both empty rather than null.
     */
    void loadMagazines() {
        final List<Magazine> magazines = new ArrayList<>();
        final List<Magazine> contributorMagazines = new ArrayList<>();
        this.db.queryTable("magazines", new DatabaseHandler() {
            @Override
            public void loadRow() {
                if (this.tableExists("magazines")) {
                    // Ordering by contributor puts own magazines (0) before contributor ones (1),
                    // and id keeps the order in which saveMagazines inserted them.
                    this.runRawQuery("SELECT * FROM MAGAZINES WHERE uid = ? ORDER BY contributor ASC, id ASC", UserSession.this.uid);

                    while (this.cursor.moveToNext()) {
                        Magazine magazine = ConversionHelper.databaseHandlerToMagazine(this);
                        if (this.getBoolean("contributor")) {
                            contributorMagazines.add(magazine);
                        } else {
                            magazines.add(magazine);
                        }
                    }

                } else {
                    UserSession.LOG.error("Unable to load magazines because table doesn't exist");
                }
            }
        });
        this.magazines = magazines;
        this.contributorMagazines = contributorMagazines;
        LOG.debug("Loaded " + this.magazines.size() + " magazines and " + this.contributorMagazines.size() + " contributor magazines from database");
    }

    /**
     * Every subscribed section is flagged as changed, as mute and unmute do so that feeds are
     * filtered again.
     */
    void markSectionsChanged() {
        for (Section section : this.sections) {
            section.markChanged();
        }

    }

    /**
     * async true posts the load and then emits MessageRequest. async false loads on the caller's
     * thread and emits nothing.
     */
    void loadDataAsync(boolean async) {
        if (async) {
            FlipboardManager.getInstance().postAsync(new Runnable() {
                @Override
                public void run() {
                    UserSession.this.loadMagazines();
                    UserSession.taskQueue.emit(new MessageRequest(UserSession.this));
                }
            });
        } else {
            this.loadMagazines();
        }

    }

    /**
     * Clears the legacy items blob on every section row, since there is no where clause. The
     * warning also fires when the table simply has no rows.
     */
    public void clearOldItemStorage() {
        this.db.queryTable("sections", new DatabaseHandler() {
            @Override
            public void loadRow() {
                ContentValues values = new ContentValues();
                values.put("items", (byte[]) null);
                if (this.database.update(this.tableName, values, null, null) < 1) {
                    FlipLog.mainLog.warn("Unable to clear old item storage");
                }

            }
        });
    }

    /**
     * Reads this uid's section rows into the list, picks the first cover story, drops rows of
     * unlinked account-backed services, then orders the list with the cover story at 0. Listeners
     * always get a titles change at the end.
     */
    void loadSections() {
        final List<Section> movedSections = new ArrayList<>();
        FlipboardManager flipboardManager = FlipboardManager.getInstance();

        flipboardManager.runInTransaction("sections", true, new DatabaseHandler() {
            @Override
            public void loadRow() {
                this.runRawQuery("SELECT descriptor,sectionId,title,service,image,tocItem,id,pos,remoteId,private,unreadRemoteId,metaData FROM sections WHERE uid = ?", UserSession.this.uid);

                while (this.cursor.moveToNext()) {
                    Section section = Section.fromCursor(this);
                    if (section != null) {
                        // Only the first cover-stories row is used; later ones are skipped and
                        // stay in the table.
                        if (section.isCoverStories()) {
                            if (UserSession.this.coverStory != null) {
                                continue;
                            }

                            UserSession.this.coverStory = section;
                        } else if (section.isAccountBacked() && !UserSession.this.hasAccount(section.getService())) {
                            movedSections.add(section);
                            continue;
                        }

                        if (!section.isCoverStories()) {
                            section.setSubscribed(true);
                        }

                        UserSession.this.sections.add(section);
                    }
                }

            }
        });
        LOG.debug("Loaded %d sections from database: coverStories = %s", (this.sections.size()), (this.coverStory));
        if (this.coverStory == null) {
            // No cover story was stored, so an in-memory one is built and handed to
            // addSectionWithDefaults on a background thread.
            this.coverStory = new Section("auth/flipboard/coverstories", null, null, "flipboard", "", true);
            FlipboardManager.getInstance().postAsync(new Runnable() {
                @Override
                public void run() {
                    UserSession.this.addSectionWithDefaults(UserSession.this.coverStory, false, true, null, null, null);
                }
            });
            this.coverStory.setAccountLinked(true);
        }

        this.sortSections();
        // Forces the cover story to index 0 and renumbers every section from 0 by list order; e.g.
        // [A(1), cover(2), B(3)] becomes cover 0, A 1, B 2.
        if (this.coverStory.getPosition() != 0) {
            this.sections.remove(this.coverStory);
            this.sections.add(0, this.coverStory);
            int i = 0;

            for (Section s : this.sections) {
                s.setPosition(i++);
            }
        }

        if (movedSections.size() > 0) {
            flipboardManager.runInTransaction("sections", true, new DatabaseHandler() {
                @Override
                public void loadRow() {
                    for (Section s : movedSections) {
                        this.deleteRow("id = ?", new String[]{String.valueOf(s.getLocalId())});
                    }

                }
            });
            // Dropping sections changed the list, so a pending state is built to upload it.
            this.runStateChange(null);
        }

        taskQueue.emit(new TitlesChangedRequest(this));
    }

    /**
     * Keeps the first section for each remote id in list order and deletes the later ones without
     * usage events. The loop runs over a copy-on-write snapshot, so the deletes do not disturb it.
     */
    public void removeDuplicateSections() {
        Set<String> urls = new HashSet<>();

        for (Section section : this.sections) {
            if (!urls.add(section.getRemoteId())) {
                this.deleteSection(section, true, false, null, null);
            }
        }

    }

    /**
     * Adjusts indexes from a list whose first row is the cover story, then posts the move.
     * Example: with hasCoverStoriesItem, to 2 and from 4 become 3 and 5. An index of 0 after
     * adjusting is the cover slot and returns false. Negative indexes are not shifted.
     */
    public boolean shiftSectionIndexes(int newToIndex, int newFromIndex, boolean hasCoverStoriesItem) {
        if (hasCoverStoriesItem) {
            if (newToIndex >= 0) {
                ++newToIndex;
            }

            if (newFromIndex >= 0) {
                ++newFromIndex;
            }
        }

        if (newToIndex != 0 && newFromIndex != 0) {
            FlipboardManager.getInstance().postAsync(new MoveSectionTask(this, newToIndex, newFromIndex));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Drops the magazine from the user's list and unsubscribes a matching section, found with or
     * without the auth/ prefix. Listeners are told even when no magazine matched. The stored
     * magazines table is not rewritten here.
     */
    public void removeMagazine(String magazineTarget) {
        Magazine magazine = this.findMagazine(magazineTarget);
        if (magazine != null) {
            this.magazines.remove(magazine);
            Section section = this.findSectionByRemoteId(magazine.remoteid);
            if (section != null) {
                if (this.deleteSection(section, true, true, null, null)) {
                    LOG.debug("Removed magazine from subscriptions because it was removed from 'My magazines'");
                }
            }
        }

        taskQueue.emit(new MessageRequest(this));
    }

    public void muteAuthor(FeedSectionLink sectionLink) {
        // The mute usage event is submitted before the state change, so it is recorded even when
        // no state exists to change.
        UsageEvent.create(UsageEvent.EventAction.mute, UsageEvent.EventCategory.social).set(UsageEvent.CommonEventData.section_id, sectionLink.remoteid).set(UsageEvent.CommonEventData.type, sectionLink.feedType).submit();
        UserState.TargetAuthor authorId = new UserState.MutedAuthor();
        authorId.authorID = sectionLink.userID;
        authorId.authorUsername = sectionLink.username;
        authorId.authorDisplayName = sectionLink.title;
        authorId.serviceName = sectionLink.service;
        // The probe is created as a MutedAuthor, so the cast back is exact.
        List<UserState.MutedAuthor> authorIds = Collections.singletonList((UserState.MutedAuthor) authorId);
        this.muteAuthors(authorIds);
    }

    /**
     * A download sync with no callback; see syncWithServer for when it refuses.
     */
    public void syncNow() {
        this.syncWithServer(null);
    }

    /**
     * The change is false when no state exists, and then nothing is uploaded, but sections are
     * still marked changed and the event still goes out.
     */
    public void muteAuthors(final List<UserState.MutedAuthor> targetAuthors) {
        this.runStateChange(new StateChange() {
            @Override
            public boolean run() {
                if (UserSession.this.currentState != null) {
                    return UserSession.this.currentState.muteAuthors(targetAuthors);
                } else {
                    FlipLog.mainLog.warn("Can't mute user, currentState is null");
                    return false;
                }
            }
        });
        this.markSectionsChanged();
        // Filter events are emitted on the main thread, which is where their listeners run.
        FlipboardManager.getInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                UserSession.this.filterEvents.emit(new MuteChanged(R.string.story_hidden_label_title, targetAuthors, true));
            }
        });
    }

    /**
     * Downloads the server state. While a download runs, a second call only registers its
     * callback, which then hears that download's outcome. An unsent pendingState or a missing uid
     * fails at once, so callers do not wait.
     */
    public void syncWithServer(Observer<UserSession, SyncStatus, Object> callback) {
        if (callback != null) {
            this.addSyncCallback(callback);
        }

        if (this.pendingState != null) {
            this.setSyncStatus(SyncStatus.SYNC_FAILED);
        } else if (!this.hasUid()) {
            this.setSyncStatus(SyncStatus.SYNC_FAILED);
        } else if (this.syncStatus == SyncStatus.SYNC_STARTED) {
            FlipLog.mainLog.debug("Not doing a down sync: one is already running");
        } else {
            this.setSyncStatus(SyncStatus.SYNC_STARTED);
            FlapApi api = FlipboardManager.getInstance().getContentService().getFlapApi();
            UserState state = this.currentState;
            // The local revision, or -1 without a state, goes with the request. An unsuccessful
            // reply throws and lands in doOnError as SYNC_FAILED. An empty reply or an older
            // server revision triggers runStateChange(null) to upload the local state instead;
            // e.g. local 12 against server 10 uploads. Anything else is applied.
            api.getUserState(state == null ? -1 : state.getRevision()).subscribeOn(BackgroundSchedulers.io()).doOnNext(new Consumer<UserState>() {
                @Override
                public void accept(UserState userState) {
                    if (!userState.success) {
                        throw new RuntimeException(userState.errormessage);
                    } else {
                        if (userState.empty()) {
                            if (UserSession.this.currentState != null) {
                                UserSession.this.runStateChange(null);
                            }
                        } else if (userState.getRevision() < UserSession.this.getRevision()) {
                            UserSession.this.runStateChange(null);
                        } else {
                            UserSession.this.applyServerState(userState);
                        }

                        UserSession.this.setSyncStatus(SyncStatus.SYNC_SUCCEEDED);
                    }
                }
            }).doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable t) {
                    UserSession.LOG.info("GetState failure: %s", t);
                    UserSession.this.setSyncStatus(SyncStatus.SYNC_FAILED);
                }
            }).subscribe(new ApiSubscriber<UserState>());
        }
    }

    /**
     * The change reports true whenever the state data exists, even if the domain was already
     * muted, so the state is still uploaded.
     */
    public void muteSourceDomain(final String sourceDomain) {
        this.runStateChange(new StateChange() {
            @Override
            public boolean run() {
                boolean modified = UserSession.this.currentState != null && UserSession.this.currentState.state != null && UserSession.this.currentState.state.data != null;
                if (modified && !UserSession.this.currentState.state.data.mutedSourceDomains.contains(sourceDomain)) {
                    UserSession.this.currentState.state.data.mutedSourceDomains.add(sourceDomain);
                }

                return modified;
            }
        });
        FlipboardManager.getInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                UserSession.this.filterEvents.emit(new MuteChanged(R.string.story_hidden_label_title, sourceDomain, true));
                // After the mute event, an UnmuteSourceDomainsTask is emitted on the task queue
                // from the main thread.
                UserSession.taskQueue.emit(new UnmuteSourceDomainsTask(UserSession.this));
            }
        });
    }

    public boolean hasUserState() {
        return this.currentState != null;
    }

    /**
     * Order of notice: stateListeners, then registered observers, then the one-shot callbacks. The
     * status field is set first, so all of them read the new value.
     */
    void setSyncStatus(SyncStatus status) {
        this.syncStatus = status;
        this.stateListeners.emit(status);
        this.notifyObservers(status, null);
        // Only outcomes drain callbacks, so a callback registered before SYNC_STARTED still hears
        // the result, and each callback hears at most once.
        if (status == SyncStatus.SYNC_FAILED || status == SyncStatus.SYNC_SUCCEEDED) {
            synchronized (this.pendingCallbacks) {
                for (Observer<UserSession, SyncStatus, Object> cb : this.pendingCallbacks) {
                    this.notifyObserver(cb, status, null);
                }

                this.pendingCallbacks.clear();
            }
        }

    }

    /**
     * Searches own magazines by target. A null list returns null without starting a fetch, unlike
     * findMagazineByTarget.
     */
    public Magazine findMagazine(String target) {
        if (this.magazines == null) {
            return null;
        } else {
            for (Magazine magazine : this.magazines) {
                if (magazine.magazineTarget.equals(target)) {
                    return magazine;
                }
            }

            return null;
        }
    }

    /**
     * On a background thread: an existing pending state is uploaded at once. Otherwise, if this
     * session is not the manager's current user, the manager is asked to sync it.
     */
    public void refreshUserStateIfNeeded() {
        this.db.postAsync(new Runnable() {
            @Override
            public void run() {
                UserState state = UserSession.this.pendingState;
                if (state != null) {
                    UserSession.putStateFor(UserSession.this, state);
                } else if (!UserSession.this.uid.equals(UserSession.this.db.getUser().uid)) {
                    UserSession.this.db.syncUser(UserSession.this);
                }

            }
        });
    }

    /**
     * Tries the id as given, then with the auth/ prefix toggled; e.g. "auth/flipboard/x" retries
     * as "flipboard/x", where substring(5) drops the five prefix characters.
     */
    public Section findSectionByRemoteId(String remoteId) {
        if (remoteId != null) {
            Section section = this.findSection(remoteId);
            if (section == null) {
                section = this.findSection(remoteId.startsWith("auth/") ? remoteId.substring(5) : "auth/" + remoteId);
            }

            return section;
        } else {
            return null;
        }
    }

    /**
     * The 5000 ms delay lets quick successive changes share one upload, since each call cancels
     * and reschedules the timer.
     */
    public boolean runStateChange(StateChange change) {
        return this.runStateChangeWithTimeout(change, 5000L);
    }

    /**
     * Applies the change under the lock and, if it changed anything and the session can sync,
     * builds a pending state and schedules its upload after timeoutMillis. It returns whether the
     * change applied, except when there are too few sections to upload, which returns false.
     */
    public boolean runStateChangeWithTimeout(StateChange change, long timeoutMillis) {
        synchronized (this.lock) {
            // A null change counts as changed; this is how callers force the current sections into
            // a pending state.
            boolean changed = change == null || change.run();
            // Early return when: offlineSync is off and either shouldSync holds or there is no
            // uid; applyServerState is running; or nothing changed.
            if (!this.offlineSync && (this.shouldSync() || !this.hasUid()) || this.syncing || !changed) {
                return changed;
            }

            // A list holding only the cover story is not uploaded, so an unloaded or emptied list
            // never replaces the server's sections, and false is returned even though the change
            // ran.
            if (this.sections.size() <= 1) {
                LOG.warn("not sync'ng after state change: there's only %d sections on client!", this.sections.size());
                return false;
            }

            // The new state starts from currentState through newUserState and receives the toc
            // entry of every section except the cover story, in list order.
            this.pendingState = this.newUserState();
            this.nextSyncTime = System.currentTimeMillis();

            for (Section section : this.sections) {
                if (section != this.coverStory) {
                    this.pendingState.addSection(section.getTocSection());
                }
            }

            // Offline: the pending state is kept, but no timer is set and syncNeeded is not
            // written. rescheduleSync can start the timer later.
            if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                return true;
            }

            this.scheduleSync(timeoutMillis);
        }

        // Written outside the lock. Persisting the owed-sync time in seconds lets a restart upload
        // again through the constructor.
        this.db.runInTransaction("userstate", true, new DatabaseHandler() {
            @Override
            public void loadRow() {
                ContentValues cv = new ContentValues();
                cv.put("syncNeeded", UserSession.this.nextSyncTime / 1000L);
                this.updateRows(cv, "uid = ?", new String[]{UserSession.this.uid});
            }
        });
        return true;
    }

    /**
     * For each account: its row, its map entry and its crash-reporter name are removed, and one
     * UserSessionScope is emitted per account.
     */
    public void removeAccounts(final List<Account> badAccounts) {
        this.db.runInTransaction("accounts", true, new DatabaseHandler() {
            @Override
            public void loadRow() {
                for (Account account : badAccounts) {
                    String[] args = new String[]{String.valueOf(account.getAccountNumber())};
                    UserSession.LOG.info("removing account: %s", account);
                    this.deleteRow("id = ?", args);
                    UserSession.this.accounts.remove(account.getAccountKey());
                    UserSession.clearCrashlyticsUsername(UserSession.this, account);
                    UserSession.taskQueue.emit(new UserSessionScope(UserSession.this));
                }

            }
        });
    }

    /**
     * Hidden when the item, its primary item, its original or, recursively, the item it refers to
     * is muted. A group counts too, when all of its children are hidden. The mute checks are
     * skipped without a state.
     */
    public boolean isItemHidden(FeedItem item, boolean checkMutedAuthors) {
        if (this.currentState != null) {
            if (this.isItemMuted(item, checkMutedAuthors)) {
                return true;
            }

            // The identity checks skip a second check of the same object when the item is its own
            // primary or original.
            if (item.getPrimaryItem() != item && this.isItemMuted(item.getPrimaryItem(), checkMutedAuthors)) {
                return true;
            }

            if (item.findOriginal() != item && this.isItemMuted(item.findOriginal(), checkMutedAuthors)) {
                return true;
            }

            if (item.getRefersTo() != null) {
                return this.isItemHidden(item.getRefersTo(), checkMutedAuthors);
            }
        }

        List<FeedItem> items = item.getItems();
        // A group is hidden only when every child is hidden. An empty child list counts as hidden,
        // because the loop finds no visible child. Groups are checked even without a state.
        if (item.isGroup() && items != null) {
            for (FeedItem groupItem : items) {
                if (!this.isItemHidden(groupItem, checkMutedAuthors)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Defaults to the Flipboard service with no title, no image and no follow action.
     */
    public Section getOrCreateSection(String remoteId) {
        return this.getOrCreateSectionByTitle(remoteId, null, null, "flipboard", null, false);
    }

    /**
     * The image is the largest URL of the link's image object when there is one, else the plain
     * image URL.
     */
    public Section getOrCreateSectionFromLink(ValidSectionLink link) {
        Section section = this.findSectionByRemoteId(link.getRemoteId());
        if (section == null) {
            section = new Section(link.getRemoteId(), link.getFeedType(), link.getTitle(), link.getService(), link.getImage() != null ? link.getImage().getLargestUrl() : link.getImageURL(), link.isPrivate());
            this.addPendingSection(section);
        }

        return section;
    }

    /**
     * Same lookup-then-create pattern as the link variant; a new section is only pending, not
     * subscribed.
     */
    public Section getOrCreateSectionFromFeedLink(FeedSectionLink link) {
        Section section = this.findSectionByRemoteId(link.remoteid);
        if (section == null) {
            section = new Section(link);
            this.addPendingSection(section);
        }

        return section;
    }

    /**
     * A new section goes into pendingSections, not into the subscribed list, and later lookups of
     * the same id return it.
     */
    public Section getOrCreateSectionByTitle(String remoteId, String title, String imageURL, String service, String contentGuideType, boolean followAction) {
        Section section = this.findSectionByRemoteId(remoteId);
        if (section == null) {
            section = new Section(remoteId, title, imageURL, service, contentGuideType, followAction);
            this.addPendingSection(section);
        }

        return section;
    }

    /**
     * True only with a state, on an unmetered network, at least 120000 ms after the last
     * fetchUserInfo; e.g. 90 s after fails and 150 s after passes.
     */
    public boolean shouldRefresh(long currentMillis) {
        return this.hasUserState() && !FlipboardManager.getInstance().getNetworkManager().isMetered() && currentMillis - this.lastFetchTime >= 120000L;
    }

    /**
     * Refuses when the last refresh is newer than staleTimeout, or when the network is missing or
     * metered. Example: staleTimeout 600000 with the last refresh 300 s ago logs and returns
     * false.
     */
    public boolean refreshCoverStories(long staleTimeout) {
        long now = System.currentTimeMillis();
        if (now - this.lastRefreshTime < staleTimeout) {
            LOG.info("not performing refresh cover stories: only %,d sec since last", (now - this.lastRefreshTime) / 1000L);
            return false;
        } else if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
            LOG.info("network not connected");
            return false;
        } else if (FlipboardManager.getInstance().getNetworkManager().isMetered()) {
            return false;
        } else {
            // Only the refresh time is recorded on this path; refreshCoverStoriesNow writes it to
            // memory and to the userstate row.
            this.refreshCoverStoriesNow();
            return true;
        }
    }

    /**
     * Sorts by stored position and replaces the list object; lists of 0 or 1 sections are left as
     * they are. Positions are small list indexes, so the subtraction comparator does not overflow.
     */
    void sortSections() {
        if (this.sections.size() <= 1) {
            return;
        }

        Section[] sections = new Section[this.sections.size()];
        this.sections.toArray(sections);
        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section o1, Section o2) {
                return o1.getPosition() - o2.getPosition();
            }
        });
        this.sections = new CopyOnWriteArrayList<>(sections);
    }

    /**
     * uid must parse as a long, so this needs a real numeric uid. The new state is built from
     * currentState.
     */
    public UserState newUserState() {
        return new UserState(Long.parseLong(this.uid), this.currentState);
    }

    /**
     * The screen name of the first account of that service, or null without one.
     */
    public String getAccountName(String service) {
        Account acct = this.findAccountByService(service);
        return acct != null ? acct.getScreenName() : null;
    }

    /**
     * Returns the upload; nothing is sent until it is subscribed. The scheduled timer is cancelled
     * first so that it does not upload again after this one.
     */
    public Observable<UserState> putStateAsync(final UserState s) {
        synchronized (this.lock) {
            if (this.syncTimerTask != null) {
                this.syncTimerTask.cancel();
            }
        }

        Observable<UserState> observable = FlipboardManager.getInstance().getContentService().putState(s);
        return observable.doOnNext(new Consumer<UserState>() {
            @Override
            public void accept(UserState userState) {
                // An anonymous session adopts the uid the server assigned, and setUid then stamps
                // it on the stored sections.
                if (userState.userid > 0L && !UserSession.this.hasUid()) {
                    UserSession.this.setUid(String.valueOf(userState.userid));
                }

                if (userState.success) {
                    UserSession.this.currentState = s;
                    UserSession.LOG.info("put state succeeded: revision %s => %s", s.state.revision, userState.revision);
                    // The server's revision replaces the one in the uploaded state, so the next
                    // download asks with the server's number.
                    UserSession.this.currentState.state.revision = userState.revision;
                    UserSession.this.saveUserState();
                    UserSession.this.setSyncStatus(SyncStatus.SYNC_SUCCEEDED);
                    // Positions are set to list indexes, walking from the end; e.g. a list of 3
                    // ends with positions 2, 1 and 0.
                    int i = UserSession.this.sections.size();

                    while (true) {
                        --i;
                        if (i < 0) {
                            return;
                        }

                        Section section = UserSession.this.sections.get(i);
                        if (section.getPosition() != i) {
                            section.setPosition(i);
                        }
                    }
                } else {
                    UserSession.LOG.info("put state failed: %s", userState);
                    // The server refused the state, and the status comes from a fresh
                    // fetchUserInfo instead. That call fails at once if a new pending state
                    // already exists.
                    UserSession.this.fetchUserInfo(new FlapApi2.Callback() {
                        @Override
                        public void onError(String errorMessage) {
                            UserSession.this.setSyncStatus(UserSession.SyncStatus.SYNC_FAILED);
                        }

                        @Override
                        public void onSuccess(Object response) {
                            UserSession.this.setSyncStatus(UserSession.SyncStatus.SYNC_SUCCEEDED);
                        }
                    });
                }
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) {
                // Network and thrown errors end as SYNC_FAILED; pendingState was already cleared
                // by the timer, so a retry needs a new state change or rescheduleSync.
                UserSession.LOG.info("PutState failure: %s", t);
                UserSession.this.setSyncStatus(SyncStatus.SYNC_FAILED);
            }
        });
    }

    /**
     * Needs a Flipboard account whose service record reports a confirmed email.
     */
    public final boolean isLoggedInFlipboard() {
        Account account = this.findAccountByService("flipboard");
        return account != null && account.getUserService().getConfirmedEmail();
    }

    /**
     * Adopts a server state and rebuilds the section list from it. A same revision only relinks
     * accounts. An unmodified reply with a lower revision only takes that number. A reply without
     * sections is reported to the crash reporter and changes nothing.
     */
    void applyServerState(UserState state) {
        if (state.state == null) {
            CrashReporter.logException(new IllegalStateException("State is null when trying to save it"), null);
            return;
        }

        int revision = this.getRevision();
        // Same revision: nothing to apply, only the account links are refreshed.
        if (state.getRevision() == revision) {
            LOG.info("sync not required: revision %d", revision);
            this.updateSectionsForAccount(null);
            return;
        }

        // Example: local revision 8 and an unmodified reply at 6 set the local revision to 6 and
        // keep the rest of the local state.
        if (state.state.unmodified && state.getRevision() < revision) {
            LOG.info("sync weirdness: got back unmodified, with different revision: old %d, new %d", revision, state.getRevision());
            CrashReporter.logException(new IllegalStateException("State is unmodified, but the revision is different"), null);
            this.currentState.state.revision = state.state.revision;
            return;
        }

        UserState.Data data = state.state.data;
        if (data != null) {
            List<TocSection> tocSections = data.tocSections;
            // Only a reply with a non-empty section list is adopted; anything else falls through
            // to the crash report at the end.
            if (tocSections != null && !tocSections.isEmpty()) {
                // The state is saved before the section list changes, and nextSyncTime becomes 0
                // since nothing is owed.
                this.currentState = state;
                this.nextSyncTime = 0L;
                this.saveUserState();
                Set<String> serverRemoteIds = new HashSet<>();
                for (TocSection tocSection : state.state.data.tocSections) {
                    serverRemoteIds.add(tocSection.getRemoteid());
                }

                LOG.info("sync: server sections: %s", serverRemoteIds);
                if (serverRemoteIds.size() == 0) {
                    LOG.warn("refusing to nuke all my sections on a user sync: %s", state);
                    return;
                }

                // syncing stops runStateChange from turning the deletes and adds below into a new
                // upload. finally resets it even if a step throws.
                this.syncing = true;
                FlipboardManager flipboardManager = FlipboardManager.getInstance();
                try {
                    // Walking from the end keeps the indexes of unvisited sections valid while
                    // deleting. Sections missing from the server list are deleted without
                    // renumbering and without usage events.
                    int i = this.sections.size();
                    while (--i >= 0) {
                        Section section = this.sections.get(i);
                        if (!serverRemoteIds.contains(section.getRemoteId()) && !serverRemoteIds.contains(section.getRemoteId())) {
                            this.deleteSection(section, false, false, null, null);
                        } else {
                            LOG.info("keep section %s", section);
                        }
                    }

                    Iterator<TocSection> iterator = state.state.data.tocSections.iterator();
                    // The server order defines positions from 1, since 0 is the cover story.
                    // addSectionInternal returns the existing section when one matches, so an
                    // existing section is saved again only when it moved; e.g. one stored at 4
                    // that the server lists second becomes 2.
                    int position = 1;
                    boolean moved = false;
                    boolean added = false;
                    while (iterator.hasNext()) {
                        TocSection tocSection = iterator.next();
                        Section newSection = new Section(tocSection);
                        Section section = this.addSectionInternal(newSection, position, false, false, false, null, null, null, true);
                        boolean isNew = section == newSection;
                        added |= isNew;
                        if (section.getPosition() != position) {
                            section.setPosition(position);
                            this.saveSection(section);
                            moved = true;
                        }

                        if (isNew) {
                            section.setAccountLinked(true);
                        }

                        position++;
                    }

                    // A move needs the list resorted; a move or an addition notifies listeners
                    // once.
                    if (moved) {
                        this.sortSections();
                        taskQueue.emit(new TitlesChangedRequest(this));
                    } else if (added) {
                        taskQueue.emit(new TitlesChangedRequest(this));
                    }

                    // New sections trigger a refresh of all sections, not only the new ones.
                    if (added) {
                        FlipboardManager.getInstance().refreshSections(this.sections);
                    }

                    flipboardManager.ensurePushSettings(this);
                    return;
                } finally {
                    this.syncing = false;
                }
            }
        }

        CrashReporter.logException(new IllegalStateException("State from the server is not acceptable"), Json.toJsonString(state));
    }

    /**
     * Has a Flipboard account with an email, confirmed or not.
     */
    public final boolean isNotLoggedInFlipboard() {
        Account account = this.findAccountByService("flipboard");
        return account != null && account.getEmail() != null;
    }

    /**
     * Profiles are also followed on the server. The follow flag is set at once and listeners told;
     * a failed or unsuccessful request restores the earlier flag and tells them again. A profile
     * without a user id gets the flag but no request. Every section is then subscribed at the end
     * of the list.
     */
    public Section addSectionWithFollow(final Section s, boolean trackSubscription, boolean refresh, final String navFrom, final String adMetricValues, final Ad ad, String method) {
        if (s != null && s.isProfile()) {
            final boolean wasFollowing = s.getTocSection().isFollowingAuthor();
            if (s.getTocSection().getUserid() != null) {
                List<String> userIds = Collections.singletonList(s.getTocSection().getUserid());
                FlipboardManager.getInstance().getContentService().getFlapApi().followUsers(userIds, s.getTarget(), null).subscribeOn(BackgroundSchedulers.io()).doOnNext(new Consumer<FlapObjectResult>() {
                    @Override
                    public void accept(FlapObjectResult flapObjectResult) {
                        // Turning an unsuccessful reply into an error routes it to onError, which
                        // rolls the flag back.
                        if (!flapObjectResult.success) {
                            throw new RuntimeException("Server says unsuccessful");
                        }
                    }
                }).subscribe(new ApiSubscriber<FlapObjectResult>() {
                    @Override
                    public void onError(Throwable e) {
                        s.getTocSection().setFollowingAuthor(wasFollowing);
                        UserSession.taskQueue.emit(new SectionUserScope(UserSession.this, s));
                    }

                    @Override
                    public void onComplete() {
                        UsageEvent.create(UsageEvent.EventAction.follow, UsageEvent.EventCategory.social).set(UsageEvent.CommonEventData.section_id, s.getRemoteId()).set(UsageEvent.CommonEventData.partner_id, s.getPartnerId()).set(UsageEvent.CommonEventData.type, s.getType()).set(UsageEvent.CommonEventData.nav_from, navFrom).submit();
                        AdManager.logAdMetricSimple(adMetricValues, ad, true, false);
                    }
                });
            }

            s.getTocSection().setFollowingAuthor(true);
            taskQueue.emit(new SectionUserScope(this, s));
        }

        return this.addSectionWithDefaults(s, trackSubscription, refresh, navFrom, adMetricValues, method);
    }

    /**
     * Drops every cached item and unsubscribes each section from the end of the list.
     * deleteSection refuses the cover story, so it stays. The nested deletes take the same lock
     * again, which Java monitors allow.
     */
    public void refreshSections() {
        ItemCache.clearAll();
        this.runStateChange(new StateChange() {
            @Override
            public boolean run() {
                int i = UserSession.this.sections.size();

                while (--i >= 0) {
                    UserSession.deleteSectionFor(UserSession.this, UserSession.this.sections.get(i), true, false, null, null);
                }

                return true;
            }
        });
    }

    /**
     * Subscribes on an io thread and calls back on the main thread with the section actually
     * subscribed, which may be an existing match rather than the argument.
     */
    public void addSectionAsync(Section section, boolean trackSubscription, boolean refresh, String navFrom, String adMetricValues, Ad ad, String method,
            Function1<Section, Unit> callback) {
        Observable.just(section).subscribeOn(BackgroundSchedulers.io()).map(s -> this.createAndAddSection(trackSubscription, refresh, navFrom, adMetricValues, ad, method, s)).observeOn(Schedulers.main())
                .doOnNext(s -> {
            if (callback != null) {
                callback.invoke(s);
            }
        }).subscribe();
    }

    /**
     * cb runs on the main thread. A null report type fails at once, without a request.
     */
    public void sendReport(String reportType, ResultCallback cb) {
        if (reportType == null) {
            cb.onFailure();
        } else {
            this.db.getContentService().getFlapApi().sendFeedback(reportType, "").subscribeOn(BackgroundSchedulers.io()).observeOn(Schedulers.main()).subscribe(new ApiSubscriber<FlipboardBaseResponse>() {
                @Override
                public void onNext(FlipboardBaseResponse response) {
                    if (response.success) {
                        cb.onSuccess();
                    } else {
                        cb.onFailure();
                    }

                    super.onNext(response);
                }

                @Override
                public void onError(Throwable e) {
                    cb.onFailure();
                    super.onError(e);
                }
            });
        }

    }

    /**
     * Matches are collected first, then acted on: pending ones are only dropped from the pending
     * list, while subscribed ones are unsubscribed with renumbering and without usage events.
     */
    public void removeSectionsByService(String service) {
        final List<Section> sectionsToRemove = new ArrayList<>();
        final List<Section> pendingSectionsToRemove = new ArrayList<>();
        this.visitSectionsByService(service, new Callback<Section>() {
            @Override
            public void accept(Section section) {
                if (UserSession.getPendingSections(UserSession.this).contains(section)) {
                    pendingSectionsToRemove.add(section);
                } else {
                    sectionsToRemove.add(section);
                }
            }
        });

        for (Section section : pendingSectionsToRemove) {
            this.pendingSections.remove(section);
        }

        for (Section section : sectionsToRemove) {
            this.deleteSection(section, true, false, null, null);
        }

    }

    /**
     * The first account, in map iteration order, whose service equals the argument. With several
     * accounts for one service, this code does not fix which one is returned.
     */
    public Account findAccountByService(String service) {
        for (Account account : this.accounts.values()) {
            String accountService = account.getService();
            if (accountService != null && accountService.equals(service)) {
                return account;
            }
        }

        return null;
    }

    /**
     * A new list on every call, with own magazines first and then contributor ones; unloaded lists
     * add nothing.
     */
    public List<Magazine> getAllMagazines() {
        List<Magazine> list = new ArrayList<>();
        if (this.magazines != null) {
            list.addAll(this.magazines);
        }

        if (this.contributorMagazines != null) {
            list.addAll(this.contributorMagazines);
        }

        return list;
    }

    /**
     * Writes the section's toc descriptor and position and nulls the legacy columns, so that only
     * the descriptor describes the row. The feed section is marked unmodified before the write.
     * The row is found by local id.
     */
    public void saveSection(final Section s) {
        final long start = System.currentTimeMillis();
        ItemCache.saveMeta(s);
        this.db.queryTable("sections", new DatabaseHandler() {
            @Override
            public void loadRow() {
                ContentValues cv = new ContentValues();
                cv.put("descriptor", Json.toJsonBytes(s.getTocSection()));
                cv.put("pos", s.getPosition());
                s.getFeedSection().setModified(false);
                cv.put("items", (byte[]) null);
                cv.put("sectionId", (byte[]) null);
                cv.put("title", (byte[]) null);
                cv.put("service", (byte[]) null);
                cv.put("image", (byte[]) null);
                cv.put("remoteId", (byte[]) null);
                cv.put("unreadRemoteId", (byte[]) null);
                cv.put("private", (byte[]) null);
                cv.put("unreadRemoteId", (byte[]) null);
                cv.put("tocItem", (byte[]) null);
                cv.put("metaData", (byte[]) null);
                if (this.updateRows(cv, "id = ?", new String[]{String.valueOf(s.getLocalId())})) {
                    UserSession.LOG.info("Saved section %s, %s items: %,d ms", s.getDisplayTitle(), s.getItemList().size(), System.currentTimeMillis() - start);
                }

            }
        });
    }

    public List<Magazine> getContributorMagazines() {
        return this.contributorMagazines;
    }

    /**
     * Writes the state JSON and the owed-sync seconds. When no row for the uid was updated, a new
     * one is inserted with the uid. Without a uid nothing is written.
     */
    void saveUserState() {
        if (!this.hasUid()) {
            return;
        }

        this.db.runInTransaction("userstate", true, new DatabaseHandler() {
            @Override
            public void loadRow() {
                ContentValues cv = new ContentValues();
                cv.put("state", Json.toJsonBytes(UserSession.this.currentState));
                cv.put("syncNeeded", UserSession.this.nextSyncTime / 1000L);
                if (this.updateRows(cv, "uid = ?", new String[]{UserSession.this.uid})) {
                    UserSession.LOG.debug("updated user state in db");
                } else {
                    cv.put("uid", UserSession.this.uid);
                    this.insertRow(cv);
                    UserSession.LOG.debug("inserted user state in db");
                }

            }
        });
    }

    public Section getCoverStory() {
        return this.coverStory;
    }

    /**
     * cb runs on the main thread. A null id or entry index fails at once, without a request.
     */
    public void sendFeedbackEntry(String id, String entryIndex, ResultCallback cb) {
        if (id != null && entryIndex != null) {
            this.db.getContentService().getFlapApi().sendFeedback(id, entryIndex).subscribeOn(BackgroundSchedulers.io()).observeOn(Schedulers.main()).subscribe(new ApiSubscriber<FlipboardBaseResponse>() {
                @Override
                public void onNext(FlipboardBaseResponse response) {
                    if (response.success) {
                        cb.onSuccess();
                    } else {
                        cb.onFailure();
                    }

                    super.onNext(response);
                }

                @Override
                public void onError(Throwable e) {
                    cb.onFailure();
                    super.onError(e);
                }
            });
        } else {
            cb.onFailure();
        }

    }

    /**
     * -1 stands for no state, which is also what syncWithServer sends.
     */
    public int getRevision() {
        return this.currentState == null ? -1 : this.currentState.getRevision();
    }

    public void setMagazines(List<Magazine> magazines) {
        this.setMagazinesInternal(magazines, false);
    }

    public Magazine findMagazineByRemoteId(String remoteId) {
        for (Magazine mag : this.getAllMagazines()) {
            if (mag.remoteid.equals(remoteId)) {
                return mag;
            }
        }

        return null;
    }

    /**
     * null is ignored unless allowNull is set, so setMagazines(null) keeps the current list.
     */
    public void setMagazinesInternal(List<Magazine> magazines, boolean allowNull) {
        if (allowNull || magazines != null) {
            this.magazines = magazines;
        }
    }

    /**
     * A null magazine list starts a fetch and returns null for now. The caller has to look again
     * after MessageRequest.
     */
    public Magazine findMagazineByTarget(String magazineTarget) {
        if (magazineTarget == null) {
            return null;
        } else if (this.magazines != null) {
            for (Magazine magazine : this.magazines) {
                if (magazine.magazineTarget.equals(magazineTarget)) {
                    return magazine;
                }
            }

            return null;
        } else {
            this.fetchMagazines();
            return null;
        }
    }

    /**
     * Reconciles the accounts with the server's list of services: accounts whose key is not listed
     * are removed, listed services are saved, and listeners get a SessionUserService.
     */
    public void setServices(List<UserService> accountServices) {
        Set<String> serviceNames = new HashSet<>(30);
        if (accountServices != null) {
            for (UserService s : accountServices) {
                // Keys have the form service:userid, e.g. "flipboard:42", and are compared with
                // the keys of the accounts map.
                serviceNames.add(s.getService() + ":" + s.getUserid());
            }
        }

        List<Account> badAccounts = new ArrayList<>(this.accounts.size());
        for (Map.Entry<String, Account> entry : this.accounts.entrySet()) {
            if (!serviceNames.contains(entry.getKey())) {
                badAccounts.add(entry.getValue());
            }
        }

        // Accounts the server no longer lists are removed before the listed ones are saved.
        this.removeAccounts(badAccounts);
        if (accountServices != null) {
            for (UserService service : accountServices) {
                UserService found = this.findServiceAccount(service.getService());
                if (found == null || found.equals(service)) {
                    // saveAccount decides between update and insert by the account key.
                    this.saveAccount(new Account(this, service));
                }
            }
        }
        taskQueue.emit(new SessionUserService(this));

    }

    /**
     * Without a loaded list but with a uid, this starts a fetch and returns an empty list. Without
     * a uid it returns the field as it is, which may be null.
     */
    public List<Magazine> getMagazines() {
        if (this.magazines == null && this.hasUid()) {
            this.fetchMagazines();
            return Collections.emptyList();
        } else {
            return this.magazines;
        }
    }

    /**
     * False, and no upload, when no state exists.
     */
    public void setProminenceOverride(final String status) {
        this.runStateChange(new StateChange() {
            @Override
            public boolean run() {
                if (UserSession.this.currentState == null) {
                    return false;
                } else {
                    UserSession.this.currentState.state.data.prominenceOverrideType = status;
                    return true;
                }
            }
        });
    }

    /**
     * A new list of the muted authors' ids, in the state's order; empty without state data.
     */
    public List<String> getMutedAuthorIds() {
        List<String> mutedAuthorIDs = new ArrayList<>();
        if (this.currentState != null && this.currentState.state != null && this.currentState.state.data != null) {
            this.currentState.state.data.getMutedAuthors();
            for (UserState.MutedAuthor mutedAuthor : this.currentState.state.data.getMutedAuthors()) {
                mutedAuthorIDs.add(mutedAuthor.authorID);
            }
        }

        return mutedAuthorIDs;
    }

    /**
     * The settings object goes to the state; false, and no upload, when no state exists.
     */
    public void setPushNotificationSettings(final Map<String, Boolean> settings) {
        this.runStateChange(new StateChange() {
            @Override
            public boolean run() {
                if (UserSession.this.currentState == null) {
                    return false;
                } else {
                    UserSession.this.currentState.setPushNotificationSettings(settings);
                    return true;
                }
            }
        });
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        return this.currentState == null ? null : this.currentState.getPushNotificationSettings();
    }

    /**
     * The change reports true whenever the state data exists, even when the reply is unchanged.
     */
    public void setRateMeReply(final String rateMeReply) {
        this.runStateChange(new StateChange() {
            @Override
            public boolean run() {
                boolean modified = UserSession.this.currentState != null && UserSession.this.currentState.state != null && UserSession.this.currentState.state.data != null;
                if (modified) {
                    UserSession.this.currentState.state.data.rateMeReply = rateMeReply;
                }

                return modified;
            }
        });
    }

    public String getRateMeReply() {
        return this.currentState != null && this.currentState.state != null && this.currentState.state.data != null ? this.currentState.state.data.rateMeReply : null;
    }

    /**
     * Renumbers positions by the given list's order and saves the changed ones after a 1000 ms
     * delay through UpdateSectionPositionsTask. Numbering starts at 0 when the first section is
     * the cover story, else at 1; e.g. [A, B] with old positions 2 and 1 become 1 and 2, both
     * changed. An empty list does nothing.
     */
    public void moveSections(final List<Section> sections, boolean animated) {
        if (sections.size() != 0) {
            final List<Section> changedSections = new ArrayList<>();
            this.runStateChange(new StateChange() {
                @Override
                public boolean run() {
                    int pos = !sections.get(0).isCoverStories() ? 1 : 0;

                    for (Section s : sections) {
                        if (s.getPosition() != pos) {
                            s.setPosition(pos);
                            changedSections.add(s);
                        }
                        ++pos;
                    }

                    // Changed positions need the list resorted and count as a state change to
                    // upload; with no change nothing is uploaded.
                    if (changedSections.size() > 0) {
                        UserSession.this.sortSections();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            if (changedSections.size() > 0) {
                taskQueue.emit(new TitlesChangedRequest(this));
                LOG.info("Syncing state: %d moved", changedSections.size());
                this.db.postDelayedRunnable(1000L, new UpdateSectionPositionsTask(this, changedSections));
            } else if (animated) {
                taskQueue.emit(new TitlesChangedRequest(this));
            }

        }
    }

    /**
     * Invalid responses are passed on but not cached, so the next call asks again. Emissions
     * arrive on the main thread.
     */
    public Observable<RecommendedBoards> getRecommendedBoards() {
        return this.recommendedBoards == null ? FlipboardManager.getInstance().getContentService().getFlapApi().getRecommendedBoards().subscribeOn(BackgroundSchedulers.io()).observeOn(Schedulers.main()).doOnNext(new Consumer<RecommendedBoards>() {
            @Override
            public void accept(RecommendedBoards rb) {
                if (rb.isValid()) {
                    UserSession.setRecommendedBoards(UserSession.this, rb);
                }

            }
        }) : Observable.just(this.recommendedBoards);
    }

    /**
     * Sets the uid once: "0" is rejected, and a different uid after one is set throws. The first
     * set stamps the uid on stored sections, registers the session with the manager, creates and
     * saves the userstate row and fetches notification counts.
     */
    public void setUid(final String uid) {
        if (uid.equals("0")) {
            throw new IllegalArgumentException("cannot set a user's uid to 0");
        } else {
            if (this.hasUid()) {
                if (!this.uid.equals(uid)) {
                    String s = StringFormatter.format("warning new uid doesn't match existing: %s vs %s", uid, this.uid);
                    throw new IllegalArgumentException(s);
                }
            } else {
                this.uid = uid;
                CrashReporter.setUserId(uid);
                // Sections created before a uid existed were stored without one; each row is
                // rewritten with the new uid by its local id.
                this.db.runInTransaction("sections", true, new DatabaseHandler() {
                    @Override
                    public void loadRow() {
                        ContentValues cv = new ContentValues();
                        cv.put("uid", uid);

                        for (Section s : UserSession.this.sections) {
                            if (this.updateRows(cv, "id = ?", new String[]{String.valueOf(s.getLocalId())})) {
                                UserSession.LOG.info("update user for section %s", s.getDisplayTitle());
                            } else {
                                UserSession.LOG.error("failed to update section uid: %s", uid);
                            }
                        }

                    }
                });
                this.db.setUser(this);
                this.ensureUserStateRow();
                this.saveUserState();
                this.fetchNotificationCount();
                // When the onboarding state is 0, activation is tracked as firstlaunch.
                if (OnboardingState.getState2() == 0) {
                    SignInManager.trackActivated("firstlaunch");
                }
            }

        }
    }

    /**
     * Downloads user info: profile flags, services, magazines and state. A pending upload fails
     * the call at once, so unsent edits are not overwritten. cb hears success even when the info
     * is empty.
     */
    public void fetchUserInfo(final FlapApi2.Callback cb) {
        if (this.pendingState != null) {
            if (cb != null) {
                cb.onError(null);
            }

        } else {
            this.lastFetchTime = System.currentTimeMillis();
            FlipboardManager.getInstance().getContentService().getFlapApi().getUserInfo(this.getRevision()).subscribeOn(BackgroundSchedulers.io()).subscribe(new ApiSubscriber<UserInfo>() {
                @Override
                public void onNext(UserInfo response) {
                    UserInfo info = response.get();
                    if (!info.empty()) {
                        UserSession.this.privateProfile = info.privateProfile;
                        UserSession.this.meldeTorEligible = info.apEligible;
                        UserSession.this.meldeTorEnabled = info.apEnabled;
                        // Accounts are updated before the state is applied, so the same-revision
                        // path relinks sections against the new accounts.
                        UserSession.this.setServices(info.myServices);
                        UserSession.this.setMagazines(info.magazines);
                        UserSession.this.applyServerState(new UserState(info));
                        // Statistics are saved only when they differ from those already held.
                        if (info.userState != null && UserSession.this.currentState != null && !info.userState.equals(UserSession.this.currentState.statistics)) {
                            UserSession.this.currentState.statistics = info.userState;
                            UserSession.this.saveUserState();
                        }

                        UserSession.taskQueue.emit(new UserSession2(UserSession.this));
                    }

                    if (cb != null) {
                        cb.onSuccess(null);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    FlipLog.mainLog.debug("failure: %s", e.getMessage());
                    if (cb != null) {
                        cb.onError(null);
                    }

                }
            });
        }
    }

    /**
     * findMagazineByTarget may start a fetch and give null, in which case this answers false until
     * the magazines arrive.
     */
    public boolean isOwnMagazine(Section section) {
        if (!section.isMagazine()) {
            return false;
        } else {
            Magazine m = this.findMagazineByTarget(section.getFeedSection().getMagazineTarget());
            return m != null && this.uid.equals(m.author.userid);
        }
    }

    /**
     * Needs a uid. Unread counts go to the notifications manager, and errors are only logged.
     */
    public void fetchNotificationCount() {
        if (!this.hasUid()) {
            return;
        }

        FlipboardManager.getInstance().getContentService().getFlapApi().getUnreadCount("flipboard").subscribeOn(BackgroundSchedulers.io()).doOnNext(new Consumer<UnreadNotificationsResponse>() {
            @Override
            public void accept(UnreadNotificationsResponse unreadNotificationsResponse) {
                NotificationsManager.getInstance().updateUnreadCounts(unreadNotificationsResponse.unreadcounts);
                FlipboardManager.getInstance().notifyLoggedOut();
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                FlipLog.mainLog.info("Error updating notification count: %s", throwable.getMessage());
            }
        }).subscribe(new ApiSubscriber<UnreadNotificationsResponse>());
    }

    public void fetchMagazines() {
        LOG.debug("trying to fetch magazines, already fetching %s", this.magazineFetchCount);
        if (!this.isNotLoggedIn() && this.magazineFetchCount.compareAndSet(0, 2)) {
            // The counter is moved from 0 to 2 because two requests are started here. Each
            // request's success or error handler decrements it once. Only the handler that brings
            // it back to 0 emits MessageRequest, so listeners hear once, after both lists have
            // settled. While the count is above 0, any further call does nothing.
            FlipboardManager.getInstance().getContentService().getFlapApi().getMagazines(FlipboardManager.getInstance().getUser().uid).subscribeOn(BackgroundSchedulers.io()).subscribe(new ApiSubscriber<MagazineListResult>() {
                @Override
                public void onNext(MagazineListResult response) {
                    UserSession.this.magazines = response.magazines;
                    // A missing list becomes a new empty list, so magazines is non-null and
                    // mutable after a successful fetch.
                    if (UserSession.this.magazines == null) {
                        UserSession.this.magazines = new ArrayList<>();
                    }

                    UserSession.this.saveMagazines(UserSession.this.magazines, false);
                    // The success handler whose decrement lands on 0 is the last one to finish,
                    // and it emits the single MessageRequest. If the other request failed, its
                    // error handler has already decremented, so this still reaches 0.
                    if (UserSession.this.magazineFetchCount.decrementAndGet() == 0) {
                        UserSession.taskQueue.emit(new MessageRequest(UserSession.this));
                    }

                }

                @Override
                public void onError(Throwable e) {
                    UserSession.this.magazineFetchCount.decrementAndGet();
                    UserSession.LOG.debug("failure fetching magazines: %s", e);
                }
            });
            FlipboardManager.getInstance().getContentService().getFlapApi().getContributorMagazines(FlipboardManager.getInstance().getUser().uid).subscribeOn(BackgroundSchedulers.io()).subscribe(new ApiSubscriber<MagazineListResult>() {
                @Override
                public void onNext(MagazineListResult response) {
                    UserSession.this.contributorMagazines = response.magazines;
                    if (UserSession.this.contributorMagazines == null) {
                        // The contributor list falls back to an immutable empty list.
                        UserSession.this.contributorMagazines = Collections.emptyList();
                    }

                    UserSession.this.saveMagazines(UserSession.this.contributorMagazines, true);
                    if (UserSession.this.magazineFetchCount.decrementAndGet() == 0) {
                        UserSession.taskQueue.emit(new MessageRequest(UserSession.this));
                    }

                }

                @Override
                public void onError(Throwable e) {
                    UserSession.this.magazineFetchCount.decrementAndGet();
                    UserSession.LOG.debug("failure fetching contributor magazines: %s", e);
                }
            });
        }

    }

    /**
     * True only with at least one section; the cover story alone counts.
     */
    public boolean hasSections() {
        return this.sections != null && !this.sections.isEmpty();
    }

    /**
     * Unsubscribes with no method recorded.
     */
    public boolean unsubscribeSection(Section section, boolean recordAction, String navFrom, String adMetricValues, Ad ad) {
        return this.unsubscribeSectionWithMethod(section, recordAction, navFrom, adMetricValues, ad, null);
    }

    /**
     * Deletes the section with renumbering. For profiles it also unfollows on the server, setting
     * the follow flag false at once and restoring it if the request fails. Ad metrics and topic
     * board matching run only when the delete succeeded.
     */
    public boolean unsubscribeSectionWithMethod(final Section s, boolean recordAction, String navFrom, final String adMetricValues, final Ad ad, String method) {
        boolean unsubscribed = deleteSection(s, true, recordAction, navFrom, method);
        if (s.isProfile()) {
            final boolean wasFollowing = s.hasLocalId();
            List<String> userIds = Collections.singletonList(s.getTocSection().getUserid());
            FlipboardManager.getInstance().getContentService().getFlapApi().unfollowUsers(userIds, s.getTarget(), null).subscribeOn(BackgroundSchedulers.io()).doOnNext(new Consumer<FlapObjectResult>() {
                @Override
                public void accept(FlapObjectResult flapObjectResult) {
                    if (!flapObjectResult.success) {
                        throw new RuntimeException("Server says unsuccessful");
                    }
                }
            }).subscribe(new ApiSubscriber<FlapObjectResult>() {
                @Override
                public void onError(Throwable e) {
                    s.getTocSection().setFollowingAuthor(wasFollowing);
                    UserSession.taskQueue.emit(new SectionUserScope(UserSession.this, s));
                }
            });
            s.getTocSection().setFollowingAuthor(false);
            taskQueue.emit(new SectionUserScope(this, s));
        }

        if (unsubscribed) {
            if (s.isTopic()) {
                SectionActionsKt.addSectionToMatchingBoards(s, "follow_button");
            }

            AdManager.logAdMetricSimple(adMetricValues, ad, true, false);
        }

        return unsubscribed;
    }

    /**
     * Only announces the hidden item; nothing is stored in the user state, unlike hideStory.
     */
    public void hideItem(FeedItem item) {
        this.filterEvents.emit(new HiddenItemEvent(item, R.string.hidden_item_text_hidden));
    }

    /**
     * Same flow as muteAuthors, with muted false in the event.
     */
    public void unmuteAuthors(final List<UserState.MutedAuthor> targetAuthors) {
        FlipLog.mainLog.debug("Usage, unmute authors: %s", targetAuthors);
        this.runStateChange(new StateChange() {
            @Override
            public boolean run() {
                if (UserSession.this.currentState != null) {
                    return UserSession.this.currentState.unmuteAuthors(targetAuthors);
                } else {
                    FlipLog.mainLog.warn("Can't unmute user, currentState is null");
                    return false;
                }
            }
        });
        this.markSectionsChanged();
        FlipboardManager.getInstance().runOnMain(() ->
                UserSession.this.filterEvents.emit(new MuteChanged(R.string.story_hidden_label_title, targetAuthors, false)));
    }

    /**
     * Fetches the first-launch section list and subscribes the sections for the current locale in
     * order, each tracked with nav_from default_toc. Parse or HTTP errors go to the crash
     * reporter.
     */
    public void loadDefaultSections() {
        FlipboardManager.getInstance().getContentService().fetchFile("firstLaunchFeedDirect.json", null, null).subscribeOn(BackgroundSchedulers.io()).observeOn(Schedulers.main()).doOnNext(new Consumer<Response<ResponseBody>>() {
            @Override
            public void accept(Response<ResponseBody> bodyApiResponse) {
                if (bodyApiResponse.code() != 200) {
                    throw new RuntimeException("Unexpected response from flap: " + bodyApiResponse.message());
                }
            }
        }).map(new Function<Response<ResponseBody>, Map<String, ArrayList<DefaultSectionInfo>>>() {
            @Override
            public Map<String, ArrayList<DefaultSectionInfo>> apply(Response<ResponseBody> value) {
                return Json.readStream(value.body().byteStream(), new TypeToken<Map<String, ArrayList<DefaultSectionInfo>>>() {
                });
            }
        }).subscribe(new ApiSubscriber<Map<String, ArrayList<DefaultSectionInfo>>>() {
            @Override
            public void onNext(Map<String, ArrayList<DefaultSectionInfo>> response) {
                // Locale fallback: the full locale, then its language, then "en"; e.g. "fr_CA"
                // missing but "fr" present picks "fr". The response must hold the chosen key, or
                // the list below is null.
                String localeName = Locale.getDefault().toString();
                String language = Locale.getDefault().getLanguage();
                if (!response.containsKey(localeName)) {
                    if (response.containsKey(language)) {
                        localeName = language;
                    } else {
                        localeName = "en";
                    }
                }

                ArrayList<DefaultSectionInfo> sections = response.get(localeName);

                for (int i = 0; i < sections.size(); ++i) {
                    DefaultSectionInfo dsi = sections.get(i);
                    Section s = new Section(dsi.remoteid, null, dsi.title, "flipboard", dsi.imageURL, false);
                    // Only the last add passes refresh true, so the refresh and titles change
                    // asked for by refresh come once, at the end.
                    boolean isLast = i == sections.size() - 1;
                    UserSession.this.addSectionWithDefaults(s, true, isLast, "default_toc", null, null);
                }

            }

            @Override
            public void onError(Throwable e) {
                CrashReporter.logException(e, null);
            }
        });
    }

    /**
     * Items without a source URL cannot be hidden this way. The event is emitted under the state
     * lock, and only when the URL was newly added.
     */
    public void hideStory(final FeedItem s) {
        final String url = s.getSourceURL();
        if (url != null) {
            this.runStateChange(new StateChange() {
                @Override
                public boolean run() {
                    boolean hidden = UserSession.this.currentState != null && UserSession.this.currentState.addHiddenURL(url);
                    if (hidden) {
                        UserSession.this.filterEvents.emit(new HiddenItemEvent(s, R.string.story_hidden_label_title));
                    }

                    return hidden;
                }
            });
        }
    }

    /**
     * The change reports true whenever the state data exists, even if none of the domains were
     * muted.
     */
    public void unmuteSourceDomains(final List<String> targetSourceDomains) {
        this.runStateChange(new StateChange() {
            @Override
            public boolean run() {
                boolean modified = UserSession.this.currentState != null && UserSession.this.currentState.state != null && UserSession.this.currentState.state.data != null;
                if (modified) {
                    UserSession.this.currentState.state.data.mutedSourceDomains.removeAll(targetSourceDomains);
                }

                return modified;
            }
        });
    }

    /**
     * Ignored while the list is not loaded; otherwise the magazine goes to the front and a
     * MagazineRequest names it.
     */
    public void addMagazine(Magazine magazine) {
        if (this.magazines != null) {
            this.magazines.add(0, magazine);
            taskQueue.emit(new MagazineRequest(this, magazine.remoteid));
        }
    }

    /**
     * The next getRecommendedBoards call goes to the server again, and listeners get a
     * PlainUserRequest.
     */
    public void resetRecommendedBoards() {
        this.recommendedBoards = null;
        taskQueue.emit(new PlainUserRequest(this));
    }

    /**
     * Restarts the upload timer with a 100 ms delay; without a pending state there is nothing to
     * schedule.
     */
    public void rescheduleSync() {
        if (this.pendingState != null) {
            this.scheduleSync(100L);
        }

    }

    @Override
    public String toString() {
        // Counts only; describe adds the accounts themselves.
        return StringFormatter.format("User[uid=%s: %d sections, %d accounts]", this.uid, this.sections.size(), this.accounts.size());
    }

    public String describe() {
        return StringFormatter.format("User[uid=%s: %d sections, %d accounts]\n\naccounts=%s\n", this.uid, this.sections.size(), this.accounts.size(), this.accounts);
    }

    /**
     * "0" is treated like no uid, matching setUid, which refuses it.
     */
    public boolean hasUid() {
        return this.uid != null && !this.uid.equals("0");
    }

    public boolean hasAccount(String service) {
        return this.findAccountByService(service) != null;
    }

    /**
     * Re-subscribes a section: a matching subscribed section is removed (with an unsubscribe
     * event) and the wanted one is inserted where it was. Example: a match at index 3 is deleted,
     * then the wanted section goes back in at 3. With no match it is appended.
     */
    public Section followSection(Section wanted, String navFrom) {
        int index = 0;
        Section toUnsubscribe = null;

        for (Section s : this.sections) {
            if (s.matchesSection(wanted)) {
                toUnsubscribe = s;
                break;
            }

            ++index;
        }

        if (toUnsubscribe != null) {
            this.deleteSection(toUnsubscribe, false, true, navFrom, null);
        }

        // index equals the size only when no match was found (or the match was last), so -1
        // appends; an index of 0 becomes 1 inside addSectionInternal.
        return this.addSectionInternal(wanted, index == this.sections.size() ? -1 : index, true, true, true, navFrom, null, null, true);
    }

    /**
     * Inserts at index, with renumbering; see addSectionInternal for negative and zero indexes.
     */
    public Section addSectionAtIndex(Section section, int index, boolean trackSubscription, boolean refresh, String navFrom, String adMetricValues, String method) {
        return this.addSectionInternal(section, index, true, trackSubscription, refresh, navFrom, adMetricValues, method, true);
    }

    /**
     * Matches by author id only, not by username or service as isItemMuted does; null ids are
     * never muted.
     */
    public boolean isAuthorMuted(String authorId) {
        if (authorId != null) {
            UserState state = this.currentState;
            if (state != null && state.state != null && state.state.data != null) {
                for (UserState.MutedAuthor author : state.state.data.getMutedAuthors()) {
                    if (authorId.equals(author.authorID)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Swaps in the new magazine at the index of the first one with the same target. magazines must
     * be loaded. Listeners are told even when nothing matched.
     */
    public void replaceMagazine(Magazine magazine) {
        int size = this.magazines.size();
        for (int i = 0; i < size; i++) {
            if (this.magazines.get(i).magazineTarget.equals(magazine.magazineTarget)) {
                this.magazines.remove(i);
                this.magazines.add(i, magazine);
                break;
            }
        }

        taskQueue.emit(new MessageRequest(this));
    }

    /**
     * Appends with index -1 and renumbers.
     */
    public Section addSectionAtEnd(Section section, boolean trackSubscription, boolean refresh, String navFrom, String adMetricValues, String method, boolean stripMethodPrefix) {
        return this.addSectionInternal(section, -1, true, trackSubscription, refresh, navFrom, adMetricValues, method, stripMethodPrefix);
    }

    /**
     * Appends and records the method with its prefix stripped.
     */
    public Section addSectionWithDefaults(Section section, boolean trackSubscription, boolean refresh, String navFrom, String adMetricValues, String method) {
        return this.addSectionAtEnd(section, trackSubscription, refresh, navFrom, adMetricValues, method, true);
    }

    /**
     * Needs eligibility from the server plus either the config switch or an internal build.
     */
    public boolean canUseMeldeTor() {
        return this.meldeTorEligible && (ConfigHolder.getConfigSetting().getEnableMeldeTorFeatures() || FlipboardManager.getInstance().isInternalBuildFlag());
    }

    /**
     * This method only records the refresh time, in memory and in the userstate row as seconds;
     * cover stories are not fetched by this code.
     */
    public void refreshCoverStoriesNow() {
        this.lastRefreshTime = System.currentTimeMillis();
        this.db.runInTransaction("userstate", true, new DatabaseHandler() {
            @Override
            public void loadRow() {
                ContentValues cv = new ContentValues();
                cv.put("lastRefresh", UserSession.this.lastRefreshTime / 1000L);
                this.updateRows(cv, "uid = ?", new String[]{UserSession.this.uid});
            }
        });
    }

    /**
     * Anonymous means there is no Flipboard account; other services don't count.
     */
    public final boolean isNotLoggedIn() {
        Account account = this.findAccountByService("flipboard");
        return account == null;
    }

    /**
     * A counter in shared preferences with no lower bound; e.g. a removal at 0 stores -1. A
     * UserScopedConfig tells listeners.
     */
    public void updateFlipCount(boolean added) {
        int current = this.prefs.getInt("local_flip_count", 0);
        if (added) {
            ++current;
        } else {
            --current;
        }

        this.prefs.edit().putInt("local_flip_count", current).apply();
        taskQueue.emit(new UserScopedConfig(this));
    }

    /**
     * Stores an account, updating by account key or inserting. On update it keeps the old row id
     * and metadata; on insert it emits AccountSession and links sections of that service. The
     * events at the end are skipped for an unchanged account.
     */
    public void saveAccount(final Account newAccount) {
        this.db.runInTransaction("accounts", true, new DatabaseHandler() {
            @Override
            public void loadRow() {
                ContentValues cv = new ContentValues();
                Account oldAccount = UserSession.this.accounts.get(newAccount.getAccountKey());
                cv.put("uid", UserSession.this.uid);
                cv.put("descriptor", Json.toJsonBytes(newAccount.getUserService()));
                // Legacy columns are nulled, so the descriptor JSON alone describes the account.
                cv.put("service", (byte[]) null);
                cv.put("serviceId", (byte[]) null);
                cv.put("name", (byte[]) null);
                cv.put("screenName", (byte[]) null);
                cv.put("email", (byte[]) null);
                cv.put("image", (byte[]) null);
                cv.put("profile", (byte[]) null);
                cv.put("metaData", Json.toJsonBytes(newAccount.getMeta()));
                // An existing account keeps its row id and metadata. The row is rewritten only if
                // the metadata was modified or the account differs; otherwise the method returns
                // without any events.
                if (oldAccount != null) {
                    newAccount.setAccountId(oldAccount.getAccountNumber());
                    newAccount.setMeta(oldAccount.getMeta());
                    cv.put("metaData", Json.toJsonBytes(newAccount.getMeta()));
                    if (newAccount.getMeta().modified || !oldAccount.equals(newAccount)) {
                        this.updateRows(cv, "id = ?", new String[]{String.valueOf(oldAccount.getAccountNumber())});
                        UserSession.LOG.info("Updated account: %s:%s", newAccount.getService(), oldAccount.getAccountNumber());
                        UserSession.this.accounts.put(newAccount.getAccountKey(), newAccount);
                    } else {
                        return;
                    }
                } else {
                    // A new account takes the inserted row id; a negative id skips only the log
                    // line.
                    newAccount.setAccountId(this.insertRow(cv));
                    if (newAccount.getAccountNumber() >= 0) {
                        UserSession.LOG.debug("added account: %s", newAccount);
                    }

                    UserSession.this.accounts.put(newAccount.getAccountKey(), newAccount);
                    UserSession.taskQueue.emit(new AccountSession(UserSession.this, newAccount));
                    UserSession.this.updateSectionsForAccount(newAccount);
                }

                newAccount.getMeta().modified = false;
                UserSession.taskQueue.emit(new AccountUserService(UserSession.this));
                UserSession.updateCrashlyticsUsername(UserSession.this, newAccount);
                // A Flipboard account also refreshes push registration.
                if ("flipboard".equals(newAccount.getService())) {
                    PushHelper.updateRegistration();
                }

            }
        });
    }

    /**
     * True on a TV device without a Flipboard account; runStateChange then skips building uploads
     * unless offlineSync is set.
     */
    public final boolean shouldSync() {
        return this.isNotLoggedIn() && FlipboardManager.getInstance().isTvDevice();
    }

    /**
     * Same counting as updateFlipCount, under its own preference key.
     */
    public void updateLikeCount(boolean added) {
        int current = this.prefs.getInt("local_like_count", 0);
        if (added) {
            ++current;
        } else {
            --current;
        }

        this.prefs.edit().putInt("local_like_count", current).apply();
        taskQueue.emit(new UserScopedConfig(this));
    }

    /**
     * Same stream as the static events field; this method and instance below are alternate access
     * paths.
     */
    public static Observable<UserScope> events() {
        return events;
    }

    public static Observable<UserScope> instance() {
        return events;
    }

    /**
     * Queues a user-scoped request (for example a UserRequest or a SectionFetchRequest) on the
     * task queue.
     */
    public static void post(UserScope request) {
        taskQueue.emit(request);
    }

    /**
     * Same as post.
     */
    public static void send(UserScope request) {
        taskQueue.emit(request);
    }

    public static final class Companion {
        private Companion() {
        }

        public Observable<UserScope> getUserSessionEvents() {
            return events;
        }
    }

    /**
     * This accessor and the two below all return the first account of the service, or null.
     */
    public Account getAccount(String service) {
        return this.findAccountByService(service);
    }

    public Account getAccountByService(String service) {
        return this.findAccountByService(service);
    }

    public Account accountForMagazine(String service) {
        return this.findAccountByService(service);
    }

    /**
     * Signed in: the user has a Flipboard account.
     */
    public boolean isLoggedIn() {
        return !this.isNotLoggedIn();
    }

    /**
     * Any linked account of that service counts.
     */
    public boolean isLoggedIn(String service) {
        return this.hasAccount(service);
    }

    public boolean isLoggedOut() {
        return this.isNotLoggedIn();
    }

    public boolean isAnonymous() {
        return this.isNotLoggedIn();
    }

    public boolean isConnectedToService(String service) {
        return this.hasAccount(service);
    }

    /**
     * True with a Flipboard account that has an email, confirmed or not.
     */
    public boolean hasEmail() {
        Account account = this.findAccountByService("flipboard");
        return account != null && account.getEmail() != null;
    }

    /**
     * Unlike isLoggedInFlipboard, this also checks that the account has a service record.
     */
    public boolean hasVerifiedEmail() {
        Account account = this.findAccountByService("flipboard");
        return account != null && account.getUserService() != null && account.getUserService().getConfirmedEmail();
    }

    /**
     * The user name of the account for the given service, or null without such an account.
     */
    public String getUserByUsername(String service) {
        Account account = this.findAccountByService(service);
        return account != null ? account.getScreenName() : null;
    }

    /**
     * May be null or "0" for a session without a server user.
     */
    public String getUserId() {
        return this.uid;
    }

    public String getCurrentUserId() {
        return this.uid;
    }

    /**
     * A user without a uid cannot store anything on the server, and the TV app only shows
     * content, so neither can follow, flip or contribute.
     */
    public boolean isReadOnly() {
        return !this.hasUid() || this.db.isBriefingPlus();
    }

    public boolean shouldHideFollow() {
        return this.isReadOnly();
    }

    /**
     * A private profile keeps its follower count hidden.
     */
    public boolean shouldHideFollowersCount() {
        return this.privateProfile;
    }

    public boolean isBriefingPlusUser() {
        return this.db.isBriefingPlus();
    }

    public boolean isBriefingUser() {
        return this.db.isBriefingPlus();
    }

    /**
     * Loaded once the saved user state has been read.
     */
    public boolean isLoaded() {
        return this.hasUserState();
    }

    /** An empty state while the user has none saved (signed out). */
    public UserState getUserState() {
        // A fresh empty object on each call, so changes made to it are not kept.
        return this.currentState != null ? this.currentState : new UserState(0L, null);
    }

    public UserState getState() {
        // May be null, unlike getUserState.
        return this.currentState;
    }

    public String getUserInfo() {
        return this.describe();
    }

    /**
     * Set from the server in fetchUserInfo or by setPrivateProfile; not persisted by this class.
     */
    public boolean isPrivateProfile() {
        return this.privateProfile;
    }

    public void setPrivateProfile(boolean privateProfile) {
        this.privateProfile = privateProfile;
    }

    public boolean isPrivate() {
        return this.privateProfile;
    }

    public boolean getPrivateAccount() {
        return this.privateProfile;
    }

    public boolean isMeldeTorEligible() {
        return this.meldeTorEligible;
    }

    public void setMeldeTorEligible(boolean meldeTorEligible) {
        this.meldeTorEligible = meldeTorEligible;
    }

    public boolean isMeldeTorEnabled() {
        return this.meldeTorEnabled;
    }

    public void setMeldeTorEnabled(boolean meldeTorEnabled) {
        this.meldeTorEnabled = meldeTorEnabled;
    }

    /**
     * Federation (the fediverse profile) can be offered to this user.
     */
    public boolean isFederationAvailable() {
        return this.canUseMeldeTor();
    }

    /**
     * All of the accessors that follow return meldeTorEnabled as given by the server.
     */
    public boolean getFederationEnabled() {
        return this.meldeTorEnabled;
    }

    public boolean isFederated() {
        return this.meldeTorEnabled;
    }

    public boolean hasFediverseProfile() {
        return this.meldeTorEnabled;
    }

    public boolean isFediverseAccountAdded() {
        return this.meldeTorEnabled;
    }

    /**
     * May be null without a state.
     */
    public Map<String, Boolean> getPushSettings() {
        return this.getPushNotificationSettings();
    }

    /**
     * A copy of the push notification settings that the caller may edit and hand back to
     * saveSubscriptionStates.
     */
    public Map<String, Boolean> getSubscriptionStates() {
        Map<String, Boolean> settings = this.getPushNotificationSettings();
        return settings != null ? new java.util.HashMap<>(settings) : new java.util.HashMap<String, Boolean>();
    }

    /**
     * The map is handed to the state as a state change, and uploaded when the session can sync.
     */
    public void saveSubscriptionStates(Map<String, Boolean> states) {
        this.setPushNotificationSettings(states);
    }

    public void setGlobalProminenceOverride(String status) {
        this.setProminenceOverride(status);
    }

    public void onItemLikeChanged(boolean liked) {
        this.updateLikeCount(liked);
    }

    public void addMutedAuthor(FeedSectionLink sectionLink) {
        this.muteAuthor(sectionLink);
    }

    public void addMutedDomain(String sourceDomain) {
        this.muteSourceDomain(sourceDomain);
    }

    /**
     * The user's sections changed elsewhere (for example a flip into a magazine): every section is
     * marked changed so it is fetched again.
     */
    public void setDirty(boolean dirty) {
        if (dirty) {
            this.markSectionsChanged();
        }
    }

    public Section getCoverStories() {
        return this.coverStory;
    }

    public Section getHomeSection() {
        return this.coverStory;
    }

    public Section getSectionById(String remoteId) {
        return this.findSectionByRemoteId(remoteId);
    }

    public Section getSectionByRemoteId(String remoteId) {
        return this.findSectionByRemoteId(remoteId);
    }

    public Section findSectionById(String remoteId) {
        return this.findSectionByRemoteId(remoteId);
    }

    public Section getSection(String remoteId) {
        return this.findSectionByRemoteId(remoteId);
    }

    /**
     * The known section with this remote id, or a new pending one built from the other values; a
     * missing service means Flipboard.
     */
    public Section getOrCreateSection(String remoteId, String feedType, String title, String service, String imageUrl, boolean followAction) {
        return this.getOrCreateSectionByTitle(remoteId, feedType, title, service != null ? service : "flipboard", imageUrl, followAction);
    }

    public Section getSectionById(String remoteId, String feedType, String title, String service, String imageUrl, boolean followAction) {
        return this.getOrCreateSection(remoteId, feedType, title, service, imageUrl, followAction);
    }

    public Section getSection(String remoteId, String feedType, String title, String service, String imageUrl, boolean followAction) {
        return this.getOrCreateSection(remoteId, feedType, title, service, imageUrl, followAction);
    }

    public Section getSection(ValidSectionLink link) {
        return this.getOrCreateSectionFromLink(link);
    }

    public Section getSectionByLink(ValidSectionLink link) {
        return this.getOrCreateSectionFromLink(link);
    }

    public Section getSectionByLink(FeedSectionLink link) {
        return this.getOrCreateSectionFromFeedLink(link);
    }

    public Section getSectionForLink(FeedSectionLink link) {
        return this.getOrCreateSectionFromFeedLink(link);
    }

    public Section getSectionFromLink(FeedSectionLink link) {
        return this.getOrCreateSectionFromFeedLink(link);
    }

    public Section sectionForLink(FeedSectionLink link) {
        return this.getOrCreateSectionFromFeedLink(link);
    }

    /**
     * Subscribes a section at the end of the list, with no usage tracking.
     */
    public Section addSection(Section section) {
        return this.addSectionWithDefaults(section, false, true, null, null, null);
    }

    public Section follow(Section section, boolean trackSubscription, boolean refresh, String navFrom, String adMetricValues, Ad ad) {
        return this.addSectionWithFollow(section, trackSubscription, refresh, navFrom, adMetricValues, ad, null);
    }

    public Section followSection(Section section, boolean trackSubscription, boolean refresh, String navFrom, String adMetricValues, String method, Boolean stripMethodPrefix) {
        // Delegates with no ad.
        return this.followSection(section, trackSubscription, refresh, navFrom, adMetricValues, null, method, stripMethodPrefix);
    }

    /**
     * Follows a section (profiles are also followed on the server). With stripMethodPrefix false
     * the method is recorded as given; otherwise, and always for profiles, the follow goes through
     * addSectionWithFollow.
     */
    public Section followSection(Section section, boolean trackSubscription, boolean refresh, String navFrom, String adMetricValues, Ad ad, String method, Boolean stripMethodPrefix) {
        if (Boolean.FALSE.equals(stripMethodPrefix) && section != null && !section.isProfile()) {
            return this.addSectionAtEnd(section, trackSubscription, refresh, navFrom, adMetricValues, method, false);
        }
        return this.addSectionWithFollow(section, trackSubscription, refresh, navFrom, adMetricValues, ad, method);
    }

    /**
     * Records no method; see unfollowSection for the variant that does.
     */
    public boolean unfollow(Section section, boolean recordAction, String navFrom, String adMetricValues, Ad ad) {
        return this.unsubscribeSection(section, recordAction, navFrom, adMetricValues, ad);
    }

    public boolean unfollowSection(Section section, boolean recordAction, String navFrom, String adMetricValues, Ad ad) {
        return this.unsubscribeSection(section, recordAction, navFrom, adMetricValues, ad);
    }

    public boolean unfollowSection(Section section, boolean recordAction, String navFrom, String adMetricValues, Ad ad, String method) {
        return this.unsubscribeSectionWithMethod(section, recordAction, navFrom, adMetricValues, ad, method);
    }

    /**
     * Only subscribed sections count; pending ones don't. A null section is not followed.
     */
    public boolean isFollowing(Section section) {
        if (section != null) {
            for (Section s : this.sections) {
                if (s.matchesSection(section)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Delegates to the prefix-adding check, so ids with and without auth/ both match.
     */
    public boolean isContributor(Section section) {
        return section != null && this.isInContributorMagazines(section);
    }

    /**
     * True when the user contributes to the magazine whose target is magazineTarget (one of the
     * contributor magazines).
     */
    public boolean isContributor(String magazineTarget) {
        if (magazineTarget != null && this.contributorMagazines != null) {
            for (Magazine m : this.contributorMagazines) {
                if (magazineTarget.equals(m.magazineTarget)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves the section at index from to index to in the user's list. The cover story's slot 0
     * can be neither source nor target. The move runs in the background and listeners hear about
     * the new order.
     */
    public boolean moveSection(int from, int to, boolean animated) {
        // Example: (2, 5) posts a move and returns true; (0, 3) and (4, 4) return false without
        // posting.
        if (from == 0 || to == 0 || from == to) {
            return false;
        }
        FlipboardManager.getInstance().postAsync(new MoveSectionTask(this, from, to));
        return true;
    }

    /**
     * Searches own magazines first, then contributor ones.
     */
    public Magazine getMagazineByRemoteId(String remoteId) {
        return this.findMagazineByRemoteId(remoteId);
    }

    public Magazine magazineFor(String remoteId) {
        return this.findMagazineByRemoteId(remoteId);
    }

    /**
     * The magazine with this remote id or, failing that, this magazine target.
     */
    public Magazine getMagazine(String magazineId) {
        Magazine magazine = this.findMagazineByRemoteId(magazineId);
        return magazine != null ? magazine : this.findMagazine(magazineId);
    }

    public void updateMagazine(Magazine magazine) {
        this.replaceMagazine(magazine);
    }

    /**
     * Marks the magazine public through setMagazineVisibility.
     */
    public void updateWithPublicMagazine(String magazineTarget) {
        this.setMagazineVisibility(magazineTarget, MagazineVisibility.publicMagazine);
    }

    /**
     * Marks the magazine private through setMagazineVisibility.
     */
    public void updateWithPrivateMagazine(String magazineTarget) {
        this.setMagazineVisibility(magazineTarget, MagazineVisibility.privateMagazine);
    }

    /**
     * The server already accepted the change; the local copy follows, is saved, and listeners are
     * told.
     */
    private void setMagazineVisibility(String magazineTarget, MagazineVisibility visibility) {
        // Only the user's own magazines are searched and saved, so contributor magazines are not
        // changed here. A null list starts a fetch and changes nothing this time.
        Magazine magazine = this.findMagazineByTarget(magazineTarget);
        if (magazine != null) {
            magazine.magazineVisibility = visibility;
            this.saveMagazines(this.magazines, false);
            taskQueue.emit(new MessageRequest(this));
        }
    }

    /**
     * Pins the item in the magazine; cb hears whether the server accepted it.
     */
    public void pinItem(String magazineTarget, String itemId, ResultCallback cb) {
        this.setPinnedItem(magazineTarget, itemId, cb);
    }

    /**
     * Clears the magazine's pinned item (the value is left out of the request).
     */
    public void unpinItem(String magazineTarget, ResultCallback cb) {
        this.setPinnedItem(magazineTarget, null, cb);
    }

    private void setPinnedItem(String magazineTarget, String itemId, final ResultCallback cb) {
        // The request runs on io and cb runs on the main thread, on both success and error.
        this.db.getContentService().getFlapApi().setMagazinePinnedItem(magazineTarget, itemId).subscribeOn(BackgroundSchedulers.io()).observeOn(Schedulers.main()).subscribe(new ApiSubscriber<FlipboardBaseResponse>() {
            @Override
            public void onNext(FlipboardBaseResponse response) {
                if (response.success) {
                    cb.onSuccess();
                } else {
                    cb.onFailure();
                }

                super.onNext(response);
            }

            @Override
            public void onError(Throwable e) {
                cb.onFailure();
                super.onError(e);
            }
        });
    }

    /**
     * Syncs with the server (or waits for the sync already running) and emits its outcome.
     */
    public Observable<SyncStatus> sync() {
        // Nothing happens until subscription; each subscriber starts, or joins, a sync and gets
        // exactly one outcome, then completion.
        return Observable.create(emitter -> {
            Observer<UserSession, SyncStatus, Object> callback = new Observer<UserSession, SyncStatus, Object>() {
                @Override
                public void onEvent(UserSession user, SyncStatus status, Object arg) {
                    // Only the outcome is passed on.
                    if (status != SyncStatus.SYNC_STARTED) {
                        UserSession.this.removeObserver(this);
                        emitter.onNext(status);
                        emitter.onComplete();
                    }
                }
            };
            this.syncWithServer(callback);
        });
    }

    /**
     * Runs under the session lock. Return true only when the state really changed, since false
     * skips the upload.
     */
    public interface StateChange {
        boolean run();
    }

    /**
     * Outcome of a fire-and-forget server request, delivered on the main thread by the methods
     * here.
     */
    public interface ResultCallback {
        /** The request failed: {@link #onError()}. */
        default void onFailure() {
            onError();
        }

        void onError();

        void onSuccess();
    }

    /**
     * Carries the hidden item to filter listeners, along with the message resource to show.
     */
    public static class HiddenItemEvent extends FilterEvent {
        public final FeedItem item;

        public HiddenItemEvent(FeedItem item, int messageResId) {
            super(FilterEventType.ITEM_HIDDEN, messageResId);
            this.item = item;
        }
    }

    public static class SourceMutedEvent extends FilterEvent {
        public SourceMutedEvent(int messageResId) {
            super(FilterEventType.SOURCE_MUTED, messageResId);
        }
    }

    /**
     * Sources were muted ({@link #muted}) or unmuted: {@link #source} is what was muted, the
     * authors or the source domain.
     */
    public static class MuteChanged extends SourceMutedEvent {
        /**
         * A list of MutedAuthor or a domain string, depending on the sender.
         */
        public final Object source;
        public final boolean muted;

        public MuteChanged(int messageResId, Object source, boolean muted) {
            super(messageResId);
            this.source = source;
            this.muted = muted;
        }
    }

    @Deprecated
    public abstract static class FilterEvent extends ActionSubject.Action<FilterEvent.FilterEventType> {
        /**
         * String resource of the message shown to the user about this filter.
         */
        public final int messageResId;

        public FilterEvent(FilterEventType type, int messageResId) {
            super(type);
            this.messageResId = messageResId;
        }

        public enum FilterEventType {
            ITEM_HIDDEN,
            SOURCE_MUTED,
        }
    }

    /**
     * Outcome of a sync; only STARTED, FAILED and SUCCEEDED are passed to setSyncStatus in this
     * class.
     */
    public enum SyncStatus {
        SYNC_STARTED,
        SYNC_FAILED,
        SYNC_SUCCEEDED,
        SYNC_NOT_REQUIRED,
    }

    public enum ItemActionType {
        FLAGGED_ITEM,
        DISINTEREST,
        OFF_TOPIC,
        REPORT_PAYWALL,
        MUTED_ITEM,
        UNMUTED_SOURCE,
    }

    /**
     * Posted on itemActions and relayed to eventBus with the item it concerns.
     */
    public static class ItemActionEvent extends ActionSubject.Action<ItemActionType> {
        public final FeedItem item;

        public ItemActionEvent(ItemActionType type, FeedItem item) {
            super(type);
            this.item = item;
        }
    }
}
