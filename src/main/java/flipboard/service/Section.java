/*
 * Holds one feed's identity, server metadata, loaded items and loading state, and fans every
 * change out to listeners. Identity lives in the TocSection descriptor and server metadata in the
 * nested Meta. FeedUpdater drives a load by calling onFetchQueued, onFetchStarted, addItem for
 * each item, then onFetchFinished, onFetchFailed or onFetchCancelled; each step updates the flags
 * and emits on the per-section streams, the global buses and the observer list. Remote ids are
 * compared with the "auth/" prefix ignored, and equals and hashCode follow that rule. Many getters
 * are aliases that return the same descriptor, metadata or live item list.
 */
package flipboard.service;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.flipboard.data.models.ValidSectionLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.math.ObserverList;
import app.rx.EventSubject;
import app.rx.Optional2;
import flipboard.json.Json;
import flipboard.model.AdMetricValues;
import flipboard.model.Author;
import flipboard.model.Commentary;
import flipboard.model.ContentDrawerListItemSection;
import flipboard.model.FeedItem;
import flipboard.model.FeedSection;
import flipboard.model.FeedSectionLink;
import flipboard.model.FirstRunSection;
import flipboard.model.Image;
import flipboard.model.Metric;
import flipboard.model.NglFeedConfig;
import flipboard.model.Note;
import flipboard.model.SearchResultItem;
import flipboard.model.SidebarGroup;
import flipboard.model.TocSection;
import flipboard.io.ItemCache;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import kotlin.jvm.functions.Function1;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's model of one feed: a topic, magazine, profile, board, community group, custom feed or
 * service feed. Its identity and the parts the user's table of contents keeps are in the
 * {@link TocSection} descriptor (persisted by UserSession in the "sections" table); the metadata
 * the server sends with the feed is in {@link Meta} (persisted by ItemCache); the items are loaded
 * from the app's server by {@link FeedUpdater} and cached on disk by ItemCache.
 * <p>
 * Listeners: the legacy {@link app.math.Observer} list ({@link UpdateType} messages), the
 * per-section streams {@link #getEventBus()} ({@link FeedLoadResult}) and {@link #eventBus()}
 * ({@link FetchEvent}), and the global {@link #eventBus} ({@link SectionEvent}).
 */
public class Section extends ObserverList<Section, Section.UpdateType, Object> {

    /**
     * Feed types are compared against the descriptor's feed type by isType, which needs an exact,
     * case-sensitive match.
     */
    public static final String FEED_TYPE_MAGAZINE = "magazine";
    public static final String FEED_TYPE_PROFILE = "profile";
    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String FEED_TYPE_BOARD = "board";
    public static final String FEED_TYPE_COMMUNITY = "community";
    public static final String FEED_TYPE_BUNDLE = TocSection.TYPE_BUNDLE;
    public static final String FEED_TYPE_CUSTOM = "customFeed";
    /**
     * isCoverStories compares this through remoteIdsMatch, so the id with or without its leading
     * "auth/" counts.
     */
    public static final String COVER_STORIES_ID = "auth/flipboard/coverstories";

    /** Items older than this make a section stale (15 minutes). */
    private static final long STALE_AFTER_MS = 15 * 60 * 1000L;

    /** Global bus: membership/link changes of any section. */
    public static final EventSubject<SectionEvent> eventBus = new EventSubject<>();

    /** Global bus: an update of a section finished (possibly with nothing new). */
    private static final EventSubject<SectionUpdate> sectionEntryEvents = new EventSubject<>();

    /** Messages of the legacy observer list. */
    public enum UpdateType {
        /**
         * IN_PROGRESS comes with a Boolean argument, END_UPDATE with the load-more flag, EXCEPTION
         * with the Exception, META_CHANGED with the Meta, and CONTRIBUTORS_CHANGED with null.
         */
        IN_PROGRESS, END_UPDATE, EXCEPTION, META_CHANGED, CONTRIBUTORS_CHANGED
    }

    // ---------------------------------------------------------------------------------------
    // State

    private TocSection tocSection;
    /**
     * Starts empty; fromCursor replaces it with the cached copy and setMeta fills it in place.
     * getOwner, getConfig and the other Meta getters all hand out this same object, so any change
     * made through them lands here.
     */
    private Meta meta = new Meta();
    /**
     * A CopyOnWriteArrayList copies its array on every write and its iterators walk a snapshot, so
     * the loops below don't fail if addItem or resetItems runs while they iterate. getItems hands
     * out this live list, not a copy.
     */
    private final List<FeedItem> items = new CopyOnWriteArrayList<>();
    private List<SidebarGroup> sidebarGroups;
    private List<Commentary> contributors;
    /**
     * -1 until the section has a row in the sections table; hasLocalId and save treat only values
     * above zero as stored.
     */
    private int localId = -1;
    private int position;
    /**
     * True for sections read from the sections table or set through setSubscribed; together with a
     * positive localId it makes save write through UserSession.
     */
    private boolean subscribed;
    private boolean favorite;
    private boolean accountLinked;
    /**
     * Set only by the constructor that takes items; isLocal and isTemporary both report it.
     */
    private boolean temporary;
    /**
     * True from onFetchStarted until the fetch finishes, fails or is cancelled; resetSection does
     * nothing while it is set.
     */
    private boolean loading;
    /**
     * True once a fetch ends with no next page key or with neverLoadMore, and for a section built
     * with its items; resetItems and resetSection clear it.
     */
    private boolean endOfFeed;
    /**
     * True after a finished fetch, a cache restore, or for a section built with its items; a new
     * fetch and a failed one clear it.
     */
    private boolean finished;
    private boolean selected;
    /**
     * Keeps needsUpdate true until the next finished fetch clears it.
     */
    private boolean personalizationPending;
    /**
     * Set by markChanged and cleared by save.
     */
    private boolean changed;
    /**
     * Epoch millis of the last finished fetch; it stays 0 until then, which makes isStale true.
     */
    private long lastUpdateTime;
    /**
     * Key of the next page from the last finished fetch; null means the next fetch starts at the
     * first page.
     */
    private String pageKey;
    /**
     * Null until set; clearPinnedItemId stores an empty string rather than null.
     */
    private String pinnedItemId;
    private String selectedPost;
    private String referringSectionId;
    private boolean fromDeepLink;
    private int referringAdId;
    private String referringAdType;
    private AdMetricValues adMetricValues;
    private Map<String, Object> additionalUsage;
    private String contentGuideType;
    private boolean followAction;
    private String itemDensityOverride;
    private Object listener;
    /**
     * Summary built by onFetchFinished from the item count and update time; null until a fetch
     * finishes.
     */
    private FeedUpdater.LoadedFeed loadedFeed;

    /**
     * feedEvents backs getEventBus, fetchEvents backs eventBus() and sectionEvents backs
     * getSectionEvents; pinnedChanges and followChanges feed observePinned and observeFollowing.
     */
    private final EventSubject<FeedLoadResult> feedEvents = new EventSubject<>();
    private final EventSubject<FetchEvent> fetchEvents = new EventSubject<>();
    private final EventSubject<SectionUpdate> sectionEvents = new EventSubject<>();
    private final EventSubject<String> pinnedChanges = new EventSubject<>();
    private final EventSubject<Boolean> followChanges = new EventSubject<>();

    // ---------------------------------------------------------------------------------------
    // Construction

    public Section(TocSection tocSection) {
        this.tocSection = tocSection;
    }

    /**
     * The other constructors all end here: the descriptor is built from the remote id and feed
     * type, then title, service and privacy are set on it.
     */
    public Section(String remoteId, String feedType, String title, String service, String imageUrl, boolean isPrivate) {
        this.tocSection = new TocSection(remoteId, feedType);
        this.tocSection.setTitle(title);
        this.tocSection.setService(service);
        // A null or empty image URL leaves the descriptor's image URL unset rather than storing an
        // empty string.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            this.tocSection.setImageUrl(imageUrl);
        }
        this.tocSection.set_private(isPrivate);
    }

    /** A section whose items and sidebar are already known (nothing is fetched for it). */
    public Section(String remoteId, String feedType, String title, List<FeedItem> items, List<SidebarGroup> sidebar) {
        // The sidebar is taken as given, so getSidebarGroups returns it without reading ItemCache.
        this(remoteId, feedType, title, null, null, false);
        if (items != null) {
            this.items.addAll(items);
        }
        this.sidebarGroups = sidebar;
        // temporary, finished and endOfFeed together mark the given items as the whole feed, so
        // isPrepopulated holds once at least one item was given.
        this.temporary = true;
        this.finished = true;
        this.endOfFeed = true;
    }

    public Section(FeedSectionLink link) {
        // The feed type falls back to the link's type when feedType is null, and the author
        // username below falls back to the link's username in the same way.
        this(link.remoteid, link.feedType != null ? link.feedType : link.type, link.title, link.service, link.getImage(), link._private);
        this.tocSection.setUserid(link.userID);
        this.tocSection.setDescription(link.description);
        this.tocSection.setFollowingAuthor(link.isFollowingAuthor);
        this.meta.authorDisplayName = link.authorDisplayName;
        this.meta.authorUsername = link.authorUsername != null ? link.authorUsername : link.username;
        this.meta.authorImage = link.authorImage;
    }

    /** The section of an item that is itself a section link (type "section"), or the item's own feed. */
    public Section(FeedItem item) {
        // Each field prefers the item's section link. Remote id, title and service fall back to
        // the item's own values when the link's value is null, feed type and privacy come from the
        // link whenever the item has one, and the image comes only from the link.
        this(item.getSection() != null && item.getSection().remoteid != null ? item.getSection().remoteid : item.getRemoteid(),
                item.getSection() != null ? item.getSection().feedType : item.getFeedType(),
                item.getSection() != null && item.getSection().title != null ? item.getSection().title : item.getTitle(),
                item.getSection() != null && item.getSection().service != null ? item.getSection().service : item.getService(),
                item.getSection() != null ? item.getSection().getImage() : null,
                item.getSection() != null && item.getSection()._private);
        if (item.getSection() != null) {
            // Also copies the link's metadata; apply marks it modified.
            this.meta.apply(item.getSection());
        }
    }

    public Section(ContentDrawerListItemSection item) {
        // Only a ConfigSection carries a feed type; any other drawer item gets null, so every
        // isType check is false for it.
        this(String.valueOf(item.remoteid), item instanceof flipboard.model.ConfigSection ? ((flipboard.model.ConfigSection) item).feedType : null,
                item.title, item.service, item.imageURL, item._private);
        // The drawer item's user id and description go to the descriptor; for config sections the
        // subhead goes to the metadata, where isInSubheadGroup reads it.
        this.tocSection.setUserid(item.userid);
        this.tocSection.setDescription(item.description);
        if (item instanceof flipboard.model.ConfigSection) {
            this.meta.subhead = ((flipboard.model.ConfigSection) item).subhead;
        }
    }

    public Section(SearchResultItem item) {
        // Sections built from search results are never private.
        this(String.valueOf(item.remoteid), item.feedType, item.title, item.service, item.imageURL, false);
        this.tocSection.setUserid(item.userid);
        this.tocSection.setDescription(item.description);
    }

    public Section(FirstRunSection firstRunSection, String title) {
        // The service is always the fixed default service name here, whatever the first-run entry
        // holds.
        this(firstRunSection.remoteid, firstRunSection.feedType, title, "flipboard", firstRunSection.imageURL, false);
    }

    /** The profile feed of a signed-in service account. */
    public Section(Account account) {
        // The remote id is built by buildKeyForUserId from the account's user id and service, so
        // isProfile and getAuthorId recognise it from the id alone.
        this(profileSectionId(account.getUserId(), account.getService()), FEED_TYPE_PROFILE, account.getName(), account.getService(), account.getProfileImageUrl(), false);
        this.tocSection.setUserid(account.getUserId());
        // In the shown code accountLinked is set only here and through setAccountLinked.
        this.accountLinked = true;
    }

    // ---------------------------------------------------------------------------------------
    // Static helpers

    /** Rebuilds a stored section from the current row of the "sections" table. */
    public static Section fromCursor(DatabaseHandler handler) {
        // The descriptor column holds the TocSection as JSON; a null result sends the row down the
        // older path that reads one column per field.
        TocSection toc = Json.fromBytesAs(handler.getBlob("descriptor"), TocSection.class);
        if (toc == null) {
            // Rows from before the descriptor column carry the parts in their own columns.
            toc = new TocSection(handler.getString("remoteId"), null);
            toc.setTitle(handler.getString("title"));
            toc.setService(handler.getString("service"));
            toc.set_private(handler.getBoolean("private"));
        }
        Section section = new Section(toc);
        section.localId = handler.getInt("id");
        section.position = handler.getInt("pos");
        // Every row of this table is a followed section, so the section starts out subscribed;
        // with the row id as localId, save then writes back through UserSession.
        section.subscribed = true;
        // Metadata comes from ItemCache, not from the row; when nothing is cached, the empty Meta
        // from construction stays.
        Meta cached = ItemCache.INSTANCE.getMeta(section);
        if (cached != null) {
            section.meta = cached;
        }
        return section;
    }

    public static Section fromSectionLink(ValidSectionLink link) {
        UserSession user = FlipboardManager.getInstance().getUser();
        // An existing section of the user is returned as is, so anything opened from a link shares
        // its items and flags instead of getting a second copy.
        Section existing = user.findSectionByRemoteId(link.getRemoteId());
        if (existing != null) {
            return existing;
        }
        Section section = new Section(link.getRemoteId(), link.getFeedType(), link.getTitle(), link.getService(),
                link.getImage() != null ? link.getImage().getLargestUrl() : link.getImageURL(), link.isPrivate());
        section.tocSection.setUserid(link.getUserID());
        section.tocSection.setDescription(link.getDescription());
        // A new section is registered with the user as pending; it is not marked subscribed.
        user.addPendingSection(section);
        return section;
    }

    /** The profile section of a user of a service. */
    public static Section forUser(String username, String service) {
        // The id uses the username form, which does not contain "/user%2F", so isProfile holds
        // only through the profile feed type, and getAuthorId returns null unless a user id is set
        // later.
        Section section = new Section(buildKeyForUsername(username, service), FEED_TYPE_PROFILE, username, service, null, false);
        section.meta.authorUsername = username;
        return section;
    }

    public static String buildKeyForUserId(String userId, String service) {
        // Example: buildKeyForUserId("42", "s") gives "s/user%2F42"; a null service uses the
        // default service name.
        return (service != null ? service : "flipboard") + "/user%2F" + userId;
    }

    public static String buildKeyForUsername(String username, String service) {
        // Example: buildKeyForUsername("ann", "s") gives "s/username%2Fann".
        return (service != null ? service : "flipboard") + "/username%2F" + username;
    }

    /**
     * remoteIdForUser and profileSectionId give the same key as buildKeyForUserId.
     */
    public static String remoteIdForUser(String userId, String service) {
        return buildKeyForUserId(userId, service);
    }

    public static String profileSectionId(String userId, String service) {
        return buildKeyForUserId(userId, service);
    }

    /** Strips the "auth/" prefix that subscribed service feeds carry. */
    private static String normalize(String remoteId) {
        if (remoteId == null) {
            return null;
        }
        // 5 is the length of "auth/": "auth/x/y" becomes "x/y", and "x/y" is returned unchanged.
        return remoteId.startsWith("auth/") ? remoteId.substring(5) : remoteId;
    }

    /** Two ids name the same feed when they are equal once the "auth/" prefix is ignored. */
    public static boolean remoteIdsMatch(String a, String b) {
        String na = normalize(a);
        // A null first id never matches, so two null ids are not a match either.
        return na != null && na.equals(normalize(b));
    }

    public static boolean remoteIdsMatch(Object a, Object b) {
        // Non-string ids are compared by their toString form; null stays null and so matches
        // nothing.
        return remoteIdsMatch(a != null ? a.toString() : null, b != null ? b.toString() : null);
    }

    /**
     * idsEqual, matchesRemoteId, isSameSection and isSameSectionId all delegate to remoteIdsMatch.
     */
    public static boolean idsEqual(String a, String b) {
        return remoteIdsMatch(a, b);
    }

    public static boolean matchesRemoteId(String a, String b) {
        return remoteIdsMatch(a, b);
    }

    public static boolean isSameSection(String a, String b) {
        return remoteIdsMatch(a, b);
    }

    public static boolean isSameSectionId(String a, String b) {
        return remoteIdsMatch(a, b);
    }

    /** Topic ids also match case-insensitively ("flipboard/topic%2FTech" is "flipboard/topic%2Ftech"). */
    public static boolean topicMatches(String a, String b) {
        String na = normalize(a);
        String nb = normalize(b);
        // Unlike remoteIdsMatch, this checks both sides for null; a null on either side gives
        // false.
        return na != null && nb != null && na.equalsIgnoreCase(nb);
    }

    public static EventSubject<SectionUpdate> getSectionEntryEvents() {
        // Shared by all sections; onFetchFinished emits every finished update here as well as on
        // the section's own stream.
        return sectionEntryEvents;
    }

    // ---------------------------------------------------------------------------------------
    // Identity

    public TocSection getTocSection() {
        return tocSection;
    }

    public TocSection getSectionInfo() {
        return tocSection;
    }

    public String getRemoteId() {
        return tocSection.getRemoteid();
    }

    public void setRemoteId(String remoteId) {
        // equals and hashCode are computed from the remote id, so changing it while the section
        // sits in a hash set or is a map key leaves it filed under the old hash.
        tocSection.setRemoteid(remoteId);
    }

    public String getRemoteid() {
        return getRemoteId();
    }

    public String getSectionId() {
        return getRemoteId();
    }

    public String sectionId() {
        return getRemoteId();
    }

    public String getFeedId() {
        return getRemoteId();
    }

    public String getIdentifier() {
        return getRemoteId();
    }

    public String getTocSectionId() {
        return tocSection.getRemoteid();
    }

    /** The id sent in usage events: the remote id without the "auth/" prefix. */
    public String getTrackingEventId() {
        // A null remote id gives null.
        return normalize(getRemoteId());
    }

    /** The key the user's state lists this section under on the server. */
    public String getSectionKey() {
        return getRemoteId();
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public boolean hasLocalId() {
        // localId starts at -1, and 0 also counts as not stored; only a positive row id does.
        return localId > 0;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getFeedType() {
        return tocSection.getFeedType();
    }

    public String getType() {
        return getFeedType();
    }

    public boolean isType(String type) {
        return type != null && type.equals(getFeedType());
    }

    public String getService() {
        // A descriptor with no service reports the default service name, so getService never
        // returns null.
        return tocSection.getService() != null ? tocSection.getService() : "flipboard";
    }

    public String getServiceName() {
        return getService();
    }

    public String serviceName() {
        return getService();
    }

    public String getServiceId() {
        return getService();
    }

    public String getSourceName() {
        return getService();
    }

    /** The service the section's items come through ("flipboard" for the app's own feeds). */
    public String getTarget() {
        return getService();
    }

    public String getUserid() {
        return tocSection.getUserid();
    }

    public String getBoardId() {
        return tocSection.getBoardId();
    }

    public String boardId() {
        return getBoardId();
    }

    public String getSourceURL() {
        return meta.sourceURL;
    }

    // ---------------------------------------------------------------------------------------
    // Titles and images

    public String getTitle() {
        return tocSection.getTitle();
    }

    public String title() {
        return getTitle();
    }

    /** The title to show: the server's title when the section has one, else the stored one. */
    public String getDisplayTitle() {
        // An empty server title counts as absent, so the stored title shows instead.
        if (meta.title != null && !meta.title.isEmpty()) {
            return meta.title;
        }
        return tocSection.getTitle();
    }

    public String getSectionSubtitle() {
        // Server description first, then the descriptor's; unlike getDisplayTitle, an empty server
        // description still wins over the stored one.
        return meta.description != null ? meta.description : tocSection.getDescription();
    }

    public String getDescription() {
        return getSectionSubtitle();
    }

    public Image getImage() {
        return tocSection.getImage();
    }

    public String getImageUrl() {
        return tocSection.getImageUrl();
    }

    public Image getTopicImage2() {
        // The server's tile image wins over the descriptor's image.
        return meta.tileImage != null ? meta.tileImage : tocSection.getImage();
    }

    public Image getTileImage() {
        return meta.tileImage;
    }

    public String getCoverImageUrl() {
        // Prefers the image of the cover item; with no cover item, or one without an image, it
        // falls back to the descriptor's image URL.
        FeedItem cover = getCoverItem();
        if (cover != null && cover.getAvailableImage() != null) {
            return cover.getAvailableImage().getImage();
        }
        return getImageUrl();
    }

    public String getCoverUrl() {
        return getCoverImageUrl();
    }

    public String getCreatorName() {
        // Display name first, then the username; null when the metadata has neither.
        return meta.authorDisplayName != null ? meta.authorDisplayName : meta.authorUsername;
    }

    public String getBackgroundImageUrl() {
        return getCoverImageUrl();
    }

    public String getAuthorBannerUrl() {
        return meta.mastheadAvatarImageLight != null ? meta.mastheadAvatarImageLight.getImage() : null;
    }

    public String getAuthorDisplayName() {
        return meta.authorDisplayName;
    }

    /** The author's user id: the descriptor's user id, else the one inside a profile id. */
    public String getAuthorId() {
        // The descriptor's user id wins over anything parsed from the remote id.
        if (tocSection.getUserid() != null) {
            return tocSection.getUserid();
        }
        String remoteId = getRemoteId();
        // 8 is the length of "/user%2F": in "s/user%2F42" the match starts at 1, so substring(9)
        // gives "42". An id without that segment gives null.
        int idx = remoteId != null ? remoteId.indexOf("/user%2F") : -1;
        return idx >= 0 ? remoteId.substring(idx + 8) : null;
    }

    public String authorId() {
        return getAuthorId();
    }

    public String getProfileUserId() {
        // Null for any section that isProfile rejects.
        return isProfile() ? getAuthorId() : null;
    }

    /** The owner's part of the metadata (its profile link, name, image). */
    public Meta getOwner() {
        return meta;
    }

    /** Per-section settings kept on the device. */
    public Prefs getPrefs() {
        // Makes a new Prefs on each call; it holds no state of its own and reads and writes the
        // shared preferences under this section's remote id.
        return new Prefs(this);
    }

    public int getAccountId() {
        // The local row id, -1 while the section is not stored.
        return localId;
    }

    public int getFollowers() {
        return meta.followers;
    }

    public String getSocialId() {
        return meta.socialId;
    }

    public String getPartnerId() {
        return meta.partnerId;
    }

    public String getEmptyMessage() {
        return meta.noContentDisplayStyle;
    }

    public String getDensityHint() {
        return itemDensityOverride;
    }

    public String getItemDensityOverride() {
        // A value set with setItemDensityOverride wins over the descriptor's prominence override;
        // getDensityHint returns only the former.
        return itemDensityOverride != null ? itemDensityOverride : tocSection.getProminenceOverrideType();
    }

    public void setItemDensityOverride(String itemDensityOverride) {
        this.itemDensityOverride = itemDensityOverride;
    }

    public ValidSectionLink toValidSectionLink() {
        // linkContext returns this same conversion.
        return flipboard.model.ValidSectionLinkConverterKt.toValidSectionLink(this);
    }

    /** The link that items of this section use as their context (profile/author links). */
    public ValidSectionLink linkContext() {
        return toValidSectionLink();
    }

    // ---------------------------------------------------------------------------------------
    // Metadata

    public Meta getMeta() {
        return meta;
    }

    public Meta meta() {
        return meta;
    }

    public Meta getSectionMetadata() {
        return meta;
    }

    public Meta getConfig() {
        return meta;
    }

    public Meta getMetadata() {
        return meta;
    }

    public Meta getFeedSection() {
        return meta;
    }

    public Meta getCommunityInfo() {
        return meta;
    }

    public Meta getAuthor() {
        return meta;
    }

    /** The section's own details (owner, profile link, magazine target), as the server sent them. */
    public Meta sectionInfo() {
        return meta;
    }

    /** The item that carries the owner's author fields: the section cover. */
    public FeedItem getOwnerItem() {
        return getCoverItem();
    }

    public TocSection getInfo() {
        return tocSection;
    }

    public Meta getLayoutSettings() {
        return meta;
    }

    public Meta getOptions() {
        return meta;
    }

    /** The layout settings the app's config gives for this feed, matched by remote id. */
    public NglFeedConfig getNglFeedConfig() {
        // Walks every configured entry on each call and returns the first one whose remote ids
        // match this section with "auth/" ignored; null when none does.
        for (NglFeedConfig config : ConfigManager.INSTANCE.getConfig().getNGLFeedConfigs()) {
            for (String id : config.getRemoteIds()) {
                if (remoteIdsMatch(id, getRemoteId())) {
                    return config;
                }
            }
        }
        return null;
    }

    public NglFeedConfig nglFeedConfig() {
        return getNglFeedConfig();
    }

    /** Attribution to show instead of each item's own: the header author the config names. */
    public String getAttributionOverride() {
        NglFeedConfig config = getNglFeedConfig();
        return config != null ? config.getHeaderAuthorName() : null;
    }

    /** Takes the metadata the server sent with the feed and tells listeners. */
    public void setMeta(FeedSection feedSection) {
        // apply runs first, so the listeners notified at the end see the new metadata.
        meta.apply(feedSection);
        // Only non-null server values reach the descriptor, so an absent title, board id,
        // contributor list or subsections list keeps what is stored.
        if (feedSection.title != null && !feedSection.title.equals(tocSection.getTitle())) {
            tocSection.setTitle(feedSection.title);
        }
        if (feedSection.boardId != null) {
            tocSection.setBoardId(feedSection.boardId);
        }
        if (feedSection.contributors != null) {
            // setContributors sends its own CONTRIBUTORS_CHANGED before the META_CHANGED below.
            setContributors(feedSection.contributors);
        }
        if (feedSection.subsections != null) {
            tocSection.setSubsections(feedSection.subsections);
        }
        // Observers get META_CHANGED with the Meta first, then the fetch stream gets
        // MetadataChanged.
        notifyChanged(UpdateType.META_CHANGED, meta);
        fetchEvents.emit(new FetchEvent.MetadataChanged(this));
    }

    public void markChanged() {
        // Both flags stay set until save runs; save clears only changed, not meta.modified.
        changed = true;
        meta.modified = true;
    }

    /** Writes the descriptor and metadata of a subscribed section. */
    public void save() {
        UserSession user = FlipboardManager.getInstance().getUser();
        // Only a stored, subscribed section goes through UserSession; any other section writes
        // just its metadata to ItemCache.
        if (subscribed && localId > 0) {
            user.saveSection(this);
        } else {
            ItemCache.saveMeta(this);
        }
        changed = false;
    }

    public void persistChanges() {
        save();
    }

    public void refreshMagazineInfo() {
        // Sections that are not magazines are left alone.
        if (!isMagazine()) {
            return;
        }
        UserSession user = FlipboardManager.getInstance().getUser();
        // Looks the magazine up in the user's list by remote id; nothing changes when the user has
        // no such magazine, and a null title or target keeps the current value.
        flipboard.model.Magazine magazine = user.findMagazineByRemoteId(getRemoteId());
        if (magazine != null) {
            if (magazine.title != null) {
                tocSection.setTitle(magazine.title);
            }
            if (magazine.magazineTarget != null) {
                meta.magazineTarget = magazine.magazineTarget;
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Kind of section

    public boolean isCoverStories() {
        return remoteIdsMatch(getRemoteId(), COVER_STORIES_ID);
    }

    public boolean isMagazine() {
        return isType(FEED_TYPE_MAGAZINE);
    }

    public boolean isProfile() {
        // The id test also accepts a profile id under another feed type, such as "s/user%2F42"; a
        // username-based id does not pass it.
        return isType(FEED_TYPE_PROFILE) || (getRemoteId() != null && getRemoteId().contains("/user%2F"));
    }

    public boolean isProfileSection() {
        return isProfile();
    }

    public boolean isTopic() {
        return isType(FEED_TYPE_TOPIC);
    }

    public boolean isTopicLike() {
        // The prefix test also catches topic ids of the default service, whatever their feed type.
        return isTopic() || isBoard() || (getRemoteId() != null && getRemoteId().startsWith("flipboard/topic"));
    }

    public boolean hidesTopicHeader() {
        return meta.dynamicFeed;
    }

    public boolean getHidesTopicHeader() {
        return hidesTopicHeader();
    }

    public boolean isBoard() {
        // A board id in the descriptor makes a section a board even when its feed type differs.
        return isType(FEED_TYPE_BOARD) || tocSection.getBoardId() != null;
    }

    /**
     * Whether the suggested topics that the server marks as preselected start out selected when
     * this section is personalized: only while no board holds its topics yet.
     */
    public boolean shouldPreselectTopics() {
        return !isBoard();
    }

    /** A board of the user's own: it has a board id and is among the user's sections. */
    public boolean isOwnBoard() {
        // A board whose remote id is not among the user's sections is not counted as the user's
        // own, even with a board id.
        return isBoard() && getBoardId() != null
                && FlipboardManager.getInstance().getUser().findSectionByRemoteId(getRemoteId()) != null;
    }

    public boolean isBag() {
        // A board counts as a bag only when its metadata's root topic equals this fixed marker;
        // only setRootTopic sets the root topic, since Meta.apply leaves it untouched.
        return isBoard() && "no_root_topic-bag_board".equals(meta.rootTopic);
    }

    public boolean isCommunity() {
        return isType(FEED_TYPE_COMMUNITY);
    }

    public boolean isCommunityGroup() {
        return isCommunity();
    }

    public boolean isGroup() {
        return isCommunity();
    }

    public boolean isBundle() {
        return isType(FEED_TYPE_BUNDLE);
    }

    public boolean isSingleItemPackage() {
        // True for an empty bundle as well as for one with a single item.
        return isBundle() && items.size() <= 1;
    }

    public boolean isCustomFeed() {
        return isType(FEED_TYPE_CUSTOM);
    }

    public boolean isCustomizable() {
        return isCustomFeed() || isBoard();
    }

    public boolean isPersonalizable() {
        return isTopic() || isBoard() || isCoverStories();
    }

    public boolean isEdition() {
        return getRemoteId() != null && getRemoteId().contains("edition");
    }

    public boolean isThanks() {
        return isType("thanks");
    }

    public boolean isCuratorLikes() {
        return isType("curatorLikes");
    }

    public boolean isFollowingFeed() {
        return isType("following");
    }

    public boolean isHiddenItems() {
        return isType("hiddenItems");
    }

    public boolean isUserSection() {
        return isProfile() || isMagazine();
    }

    public boolean isGenericSection() {
        // True for any section none of these five checks accepts, including one with a null feed
        // type.
        return !isMagazine() && !isTopic() && !isProfile() && !isBoard() && !isCommunity();
    }

    public boolean isSponsored() {
        return meta.sponsoredAuthor != null;
    }

    public boolean isAccountBacked() {
        // An "auth/" id counts only when the service is not the default one.
        return getRemoteId() != null && getRemoteId().startsWith("auth/") && !"flipboard".equals(getService());
    }

    public boolean isLocal() {
        return temporary;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public boolean isPrivate() {
        return tocSection.get_private();
    }

    public boolean isPrivateMagazine() {
        return isMagazine() && isPrivate();
    }

    public boolean isPublicMagazine() {
        return isMagazine() && !isPrivate();
    }

    public boolean isPrepopulated() {
        // All three must hold: items present, marked finished, and built as temporary.
        return !items.isEmpty() && finished && temporary;
    }

    public boolean isAdsEnabled() {
        // Private sections and profiles get no ads.
        return !isPrivate() && !isProfile();
    }

    public boolean isHeaderInfoDisabled() {
        return isCoverStories();
    }

    public boolean hasAlternateHeader() {
        return meta.mastheadLogoLight != null || meta.mastheadLogoDark != null;
    }

    public boolean hasOptions() {
        return isMagazine() || isBoard() || isCustomFeed();
    }

    public boolean getHasOptionsMenu() {
        return hasOptions() && !isCoverStories();
    }

    public boolean isInSubheadGroup(String subhead) {
        return subhead != null && subhead.equals(meta.subhead);
    }

    public boolean isHiddenSection() {
        return isCoverStories() || meta.dynamicFeed;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /** Marks the section as one of the user's home carousel favorites (CacheManager). */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isBlocked() {
        return tocSection.isBlockingAuthor();
    }

    public boolean isOwnProfile() {
        UserSession user = FlipboardManager.getInstance().getUser();
        // Compares the user's uid with getAuthorId, which may come from the descriptor or from the
        // profile id; a null uid never matches.
        return isProfile() && user.uid != null && user.uid.equals(getAuthorId());
    }

    public boolean isOwnedBy(UserSession user) {
        if (user == null) {
            return false;
        }
        if (isProfile()) {
            return user.uid != null && user.uid.equals(getAuthorId());
        }
        // A section that is not a profile counts as owned only when it is a magazine that
        // UserSession counts as the user's own.
        return isMagazine() && user.isOwnMagazine(this);
    }

    public boolean isOwnedBy(String userId) {
        return userId != null && userId.equals(getAuthorId());
    }

    public boolean isEditable() {
        UserSession user = FlipboardManager.getInstance().getUser();
        return isEditableBy(user);
    }

    public boolean isEditableBy(UserSession user) {
        // Any board that is not a bag counts as editable, even for a null user; magazines also
        // accept contributors.
        return isOwnedBy(user) || (isMagazine() && user != null && user.isInContributorMagazines(this)) || (isBoard() && !isBag());
    }

    public boolean isEditableSection() {
        return isEditable();
    }

    public boolean isFlaggable() {
        // True for a magazine or another user's profile; only the user's own profile is left out.
        return !isOwnProfile() && (isProfile() || isMagazine());
    }

    public boolean isFollowable() {
        return !isCoverStories() && !isOwnProfile();
    }

    public boolean canFollow(UserSession user) {
        // The section must not already be among the user's sections, matched by remote id.
        return isFollowable() && user.findSectionByRemoteId(getRemoteId()) == null;
    }

    public boolean canUnfollow() {
        return !isCoverStories();
    }

    public boolean canMute() {
        return isTopic() || isBoard();
    }

    public boolean getCanRestoreHiddenItems() {
        return !isCoverStories() && !isProfile();
    }

    public boolean hidesCounts() {
        return isProfile() && isPrivate();
    }

    public boolean shouldHideSource() {
        return isProfile() || isMagazine();
    }

    public boolean supportsShowLessSheet() {
        return isCoverStories() || isTopic() || isBoard();
    }

    /** Whether the user follows this feed (a subscribed section, or a followed profile author). */
    public boolean isFollowed() {
        // For a profile, following its author counts even when the section is not subscribed.
        if (isProfile() && tocSection.isFollowingAuthor()) {
            return true;
        }
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
        // followChanges drives observeFollowing; the global SectionChanged reaches listeners of
        // every section.
        followChanges.emit(subscribed);
        eventBus.emit(new SectionEvent.SectionChanged(this));
    }

    public void setAccountLinked(boolean accountLinked) {
        this.accountLinked = accountLinked;
    }

    public boolean isAccountLinked() {
        return accountLinked;
    }

    public boolean matchesId(String id) {
        return remoteIdsMatch(getRemoteId(), id);
    }

    public boolean matchesRemoteId(String id) {
        return remoteIdsMatch(getRemoteId(), id);
    }

    public boolean matchesSection(Section other) {
        // A null section gives false.
        return other != null && remoteIdsMatch(getRemoteId(), other.getRemoteId());
    }

    public boolean sameAs(Section other) {
        return matchesSection(other);
    }

    /** Whether a link (FeedSectionLink, ValidSectionLink, Section or id) points to this feed. */
    public boolean isSameSection(Object link) {
        // Checks the known link kinds in turn; anything else, null included, gives false.
        if (link instanceof FeedSectionLink) {
            return matchesId(((FeedSectionLink) link).remoteid);
        } else if (link instanceof ValidSectionLink) {
            return matchesId(((ValidSectionLink) link).getRemoteId());
        } else if (link instanceof Section) {
            return matchesSection((Section) link);
        } else if (link instanceof String) {
            return matchesId((String) link);
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Usage tracking

    public String getUsageType() {
        return getFeedType();
    }

    public String getSectionType() {
        return getFeedType();
    }

    public String getContentType() {
        return meta.contentType;
    }

    public String getReferringSectionId() {
        return referringSectionId;
    }

    public void setReferringSectionId(String referringSectionId) {
        this.referringSectionId = referringSectionId;
    }

    /** Whether the section was opened from a deep link (usage events then name the link as the origin). */
    public boolean isFromDeepLink() {
        return fromDeepLink;
    }

    public void setFromDeepLink(boolean fromDeepLink) {
        this.fromDeepLink = fromDeepLink;
    }

    public int getReferringAdId() {
        return referringAdId;
    }

    public void setReferringAdId(int referringAdId) {
        this.referringAdId = referringAdId;
    }

    public String getReferringAdType() {
        return referringAdType;
    }

    public void setReferringAdType(String referringAdType) {
        this.referringAdType = referringAdType;
    }

    public int getAdId() {
        return referringAdId;
    }

    public String getAdType() {
        return referringAdType;
    }

    public AdMetricValues getAdMetricValues() {
        return adMetricValues;
    }

    public void setAdMetricValues(AdMetricValues adMetricValues) {
        this.adMetricValues = adMetricValues;
    }

    /** Takes the metric values of the ad that led to this section. */
    public void applyMetricValues(AdMetricValues metricValues) {
        // Writes the same field as setAdMetricValues.
        this.adMetricValues = metricValues;
    }

    public Map<String, Object> getAdditionalUsage() {
        return additionalUsage;
    }

    public void setAdditionalUsage(Map<String, Object> additionalUsage) {
        this.additionalUsage = additionalUsage;
    }

    /** The section whose ad unit applies: a profile's ads come from its owner's feed. */
    public Section getAdSection() {
        return this;
    }

    // ---------------------------------------------------------------------------------------
    // Items

    public List<FeedItem> getItems() {
        // Returns the live list, not a copy: writes made through it change this section's items
        // without any event being emitted.
        return items;
    }

    public List<FeedItem> items() {
        return items;
    }

    public List<FeedItem> getItemList() {
        return items;
    }

    public List<FeedItem> getFeedItems() {
        return items;
    }

    public List<FeedItem> getMutableItems() {
        return items;
    }

    public int getItemCount() {
        // Before any item is loaded, this reports the count from the server's metadata; once any
        // item is present, it counts the loaded items.
        return items.isEmpty() ? meta.itemCount : items.size();
    }

    /** The section-cover item the server sent first, if any. */
    public FeedItem getCoverItem() {
        // Returns the first item that reports itself a section cover, in feed order; null when
        // none does.
        for (FeedItem item : items) {
            if (item.isSectionCover()) {
                return item;
            }
        }
        return null;
    }

    public FeedItem getFeedItem() {
        FeedItem cover = getCoverItem();
        // Cover item first, then the first item; null for an empty section.
        return cover != null ? cover : getTopItem();
    }

    public FeedItem getTopItem() {
        return items.isEmpty() ? null : items.get(0);
    }

    public FeedItem getRootItem() {
        return getTopItem();
    }

    public FeedItem getFeedItem(String id) {
        return findItemById(id);
    }

    public FeedItem findItem(String id) {
        return findItemById(id);
    }

    /** Looks through the items and the children of group items. */
    public FeedItem findItemById(String id) {
        if (id == null) {
            return null;
        }
        for (FeedItem item : items) {
            // Matches top-level ids and one level of children; deeper items are not searched.
            if (id.equals(item.getId())) {
                return item;
            }
            List<FeedItem> children = item.getItems();
            if (children != null) {
                for (FeedItem child : children) {
                    if (id.equals(child.getId())) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    public int positionOf(FeedItem item) {
        // indexOf uses FeedItem.equals and gives -1 when the item is not in the list.
        return items.indexOf(item);
    }

    public void addItem(List<FeedItem> newItems) {
        addItems(newItems);
    }

    public void addItems(List<FeedItem> newItems) {
        for (FeedItem item : newItems) {
            // Every item added this way is flagged as load-more.
            addItem(item, true);
        }
    }

    /** Adds one item received from the server and tells the streams. */
    void addItem(FeedItem item, boolean isLoadMore) {
        // The position is the list size before the add, so a load-more after 20 items numbers its
        // first item 20; after resetItems, numbering starts at 0 again.
        item.setPositionInFeed(items.size());
        items.add(item);
        // Each add is reported on all three streams; the global one carries
        // SectionEvent.FeedLoadResult, which is a different type from Section.FeedLoadResult.
        feedEvents.emit(new FeedLoadResult.ItemAdded(getRemoteId(), item, isLoadMore));
        fetchEvents.emit(new FetchEvent.ItemAdded(this, item));
        eventBus.emit(new SectionEvent.FeedLoadResult(getRemoteId(), item));
    }

    /** Drops the items before a fresh (not load-more) fetch fills them again. */
    void resetItems() {
        // Clearing the items and the paging state together makes the refill start at the first
        // page; SectionReset tells getEventBus subscribers that the old items are gone.
        items.clear();
        endOfFeed = false;
        pageKey = null;
        feedEvents.emit(new FeedLoadResult.SectionReset(getRemoteId()));
    }

    /** Drops the paging state of a stale section that is not loading, so its next update starts at the first page. */
    public void resetSection() {
        // The items stay in place and only the paging state goes; a fresh section, or one that is
        // loading, is left alone.
        if (!loading && isStale()) {
            pageKey = null;
            endOfFeed = false;
        }
    }

    public Observable<FeedItem> itemObservable() {
        // Wraps a copy taken at call time, so items added later don't show up in this stream.
        return Observable.fromIterable(new ArrayList<>(items));
    }

    private FeedItem neighbour(FeedItem item, String type, int step) {
        // An item that is not in the list gives null.
        int index = items.indexOf(item);
        if (index < 0) {
            return null;
        }
        // Walks in steps of step from the item's neighbour and stops at either end. With items [A,
        // B, C], getNextItem(A, "video") returns B if B is of that type, else C if C is, else
        // null; a null type takes the adjacent item.
        for (int i = index + step; i >= 0 && i < items.size(); i += step) {
            FeedItem candidate = items.get(i);
            if (type == null || candidate.isType(type)) {
                return candidate;
            }
        }
        return null;
    }

    public FeedItem getNextItem(FeedItem item, String type) {
        return neighbour(item, type, 1);
    }

    public FeedItem getPreviousItem(FeedItem item, String type) {
        return neighbour(item, type, -1);
    }

    public FeedItem getNextVideoItem(FeedItem item, String type) {
        // The video variants run the same search; the type argument does all the filtering.
        return neighbour(item, type, 1);
    }

    public FeedItem getPreviousVideoItem(FeedItem item, String type) {
        return neighbour(item, type, -1);
    }

    /** Hidden: the user hid or flagged it, or muted its author. */
    public boolean shouldHideItem(FeedItem item) {
        return isItemHidden(item);
    }

    public boolean isItemHidden(FeedItem item) {
        // Differs from isItemFlagged only in the true passed to UserSession.isItemHidden; a null
        // item is never hidden.
        return item != null && FlipboardManager.getInstance().getUser().isItemHidden(item, true);
    }

    /** Flagged: hidden by the user's own action (muted authors not counted). */
    public boolean isItemFlagged(FeedItem item) {
        return item != null && FlipboardManager.getInstance().getUser().isItemHidden(item, false);
    }

    // Pinned item (magazines)

    public void setPinnedItemId(String itemId) {
        this.pinnedItemId = itemId;
        // Every call is emitted, even one that repeats the same id; observePinned's
        // distinctUntilChanged drops repeats for each item.
        pinnedChanges.emit(itemId);
    }

    public void clearPinnedItemId() {
        // observePinned maps the empty string to false for any non-empty item id.
        setPinnedItemId("");
    }

    /** Emits whether the item is the pinned one now and whenever the pin changes. */
    public Observable<Boolean> observePinned(View view, String itemId) {
        // Starts with the current pin (empty when none), maps each pin to whether it equals
        // itemId, drops repeats, and completes when the view detaches; a null itemId always gives
        // false.
        return pinnedChanges.events()
                .startWithItem(pinnedItemId != null ? pinnedItemId : "")
                .map(pinned -> itemId != null && itemId.equals(pinned))
                .distinctUntilChanged()
                .takeUntil(detached(view));
    }

    public Observable<Boolean> observeItemPinned(View view, String itemId) {
        return observePinned(view, itemId);
    }

    public Observable<Boolean> observe(View view, String itemId) {
        return observePinned(view, itemId);
    }

    /** Emits the follow state of this section now and on each change, until the view detaches. */
    public Observable<Boolean> observeFollowing(View view, String itemId) {
        // Starts with isFollowed, then carries each value setSubscribed emits; repeats are dropped
        // and the stream completes when the view detaches.
        return followChanges.events().startWithItem(isFollowed()).distinctUntilChanged().takeUntil(detached(view));
    }

    private static Observable<Object> detached(View view) {
        // Emits only on detach, since attaching does nothing. The listener is removed when the
        // subscription ends, which takeUntil does right after the first detach.
        return Observable.create(emitter -> {
            View.OnAttachStateChangeListener l = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(@NonNull View v) {
                }

                @Override
                public void onViewDetachedFromWindow(@NonNull View v) {
                    emitter.onNext(v);
                }
            };
            view.addOnAttachStateChangeListener(l);
            emitter.setCancellable(() -> view.removeOnAttachStateChangeListener(l));
        });
    }

    public String getSelectedPost() {
        return selectedPost;
    }

    public void setSelectedPost(String selectedPost) {
        this.selectedPost = selectedPost;
    }

    // ---------------------------------------------------------------------------------------
    // Sidebar and contributors

    public Observable<List<SidebarGroup>> getSidebarGroups() {
        // Answers from memory first; otherwise it reads ItemCache's stream and keeps each list it
        // emits in the field, so later calls answer from memory.
        if (sidebarGroups != null) {
            return Observable.just(sidebarGroups);
        }
        return ItemCache.observeSidebar(this).doOnNext(groups -> sidebarGroups = groups);
    }

    public Observable<List<SidebarGroup>> sidebarGroups() {
        return getSidebarGroups();
    }

    public Observable<List<SidebarGroup>> getSidebarSource() {
        return getSidebarGroups();
    }

    public List<SidebarGroup> getSidebarGroupList() {
        // Never null: an empty list while nothing is loaded.
        return sidebarGroups != null ? sidebarGroups : Collections.emptyList();
    }

    /**
     * Takes the sidebar the server sent; ItemCache.saveSidebar writes it to disk (the list, not the
     * Observable the screens subscribe to).
     */
    public void setSidebarGroups(List<SidebarGroup> groups) {
        this.sidebarGroups = groups;
    }

    public List<Commentary> getContributors() {
        // Created on first use, so callers never get null and may add to it.
        if (contributors == null) {
            contributors = new CopyOnWriteArrayList<>();
        }
        return contributors;
    }

    public List<Commentary> getCommentary() {
        return getContributors();
    }

    public List<Commentary> getCommentaries() {
        return getContributors();
    }

    public void setContributors(List<Commentary> contributors) {
        // Copies the given list into a new CopyOnWriteArrayList, so later changes to the caller's
        // list don't reach this section; a null list throws here.
        this.contributors = new CopyOnWriteArrayList<>(contributors);
        notifyChanged(UpdateType.CONTRIBUTORS_CHANGED, null);
    }

    /**
     * A metric of the feed. The server's metadata carries the follower count, so "follower" is
     * known once the feed has loaded; any other type is empty.
     */
    public Observable<Optional2<Metric>> getMetric(String type) {
        // fromCallable reads the metadata at subscription time, not when getMetric is called; a
        // follower count of 0 or below gives an empty value, as does any other type.
        return Observable.fromCallable(() -> {
            if (Metric.TYPE_FOLLOWERS.equals(type) && meta.followers > 0) {
                return new Optional2<>(new Metric(type, null, meta.followers, String.valueOf(meta.followers)));
            }
            return new Optional2<Metric>(null);
        });
    }

    /** Removes a contributor from this magazine on the server; the list drops it on success. */
    public void removeContributor(Commentary contributor, FlapApi2.Callback<Map<String, Object>> callback) {
        // Uses the magazine target from this section's metadata; a null target or contributor id
        // fails through the callback without sending a request.
        removeContributorRequest(meta.magazineTarget, contributor.userid, new RemoveContributorCallback(this, callback, contributor.userid));
    }

    /** The current user leaves this magazine as a contributor. */
    public void removeSelfAsContributor(String magazineTarget, Commentary self, FlapApi2.Callback<Map<String, Object>> callback) {
        removeContributorRequest(magazineTarget, self.userid, new RemoveContributorCallback(this, callback, self.userid));
    }

    private void removeContributorRequest(String magazineTarget, String contributorId, FlapApi2.Callback<Map<String, Object>> callback) {
        // A null uid is sent as "0" in the path.
        String uid = FlipboardManager.getInstance().getUser().uid;
        HttpUrl base = HttpUrl.parse(FlapBaseUrlSettings.getBaseUrl());
        // A base URL that HttpUrl cannot parse, or a missing target or contributor id, fails at
        // once on the calling thread.
        if (base == null || magazineTarget == null || contributorId == null) {
            callback.onFailure("cannot remove contributor");
            return;
        }
        // The path is the base URL, then v1/curator/removeContributor and the uid; target and
        // contributorid go in the query string, which HttpUrl encodes.
        HttpUrl url = base.newBuilder()
                .addPathSegments("v1/curator/removeContributor")
                .addPathSegment(uid != null ? uid : "0")
                .addQueryParameter("target", magazineTarget)
                .addQueryParameter("contributorid", contributorId)
                .build();
        // Runs the blocking call on an io thread; with no observeOn, the callback methods also run
        // on that thread, so a callback that updates views has to switch to the main thread
        // itself.
        Observable.fromCallable(() -> {
                    // try-with-resources closes the Response and its body on every path, including
                    // the throw below.
                    try (Response response = FlipboardManager.getInstance().getContentService().getHttpClient()
                            .newCall(new Request.Builder().url(url).build()).execute()) {
                        // A non-2xx status or a missing body throws, and the subscribe below turns
                        // that into onFailure with the message.
                        if (!response.isSuccessful() || response.body() == null) {
                            throw new IllegalStateException("removeContributor failed: " + response.code());
                        }
                        Map<String, Object> result = Json.fromString(response.body().string(), new com.google.gson.reflect.TypeToken<Map<String, Object>>() {
                        });
                        // A null parse result becomes an empty map, so onSuccess always gets a
                        // map.
                        return result != null ? result : Collections.<String, Object>emptyMap();
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(callback::onSuccess, error -> callback.onFailure(error.getMessage()));
    }

    // ---------------------------------------------------------------------------------------
    // Loading state

    /** Per-section stream of feed loading results. */
    public EventSubject<FeedLoadResult> getEventBus() {
        return feedEvents;
    }

    /** Per-section stream of fetch progress. */
    public EventSubject<FetchEvent> eventBus() {
        return fetchEvents;
    }

    public EventSubject<SectionUpdate> getSectionEvents() {
        return sectionEvents;
    }

    /** Replays what is loaded already: each item, then Finished. */
    public Observable<FetchEvent> cachedEvents() {
        // Takes a snapshot of the items at call time: an ItemAdded for each, then a single
        // Finished, even when nothing is loaded or a fetch is running.
        List<FetchEvent> replay = new ArrayList<>();
        for (FeedItem item : items) {
            replay.add(new FetchEvent.ItemAdded(this, item));
        }
        replay.add(new FetchEvent.Finished(this));
        return Observable.fromIterable(replay);
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isLoaded() {
        // Needs finished and not loading; it is false after a failure, because onFetchFailed
        // clears finished.
        return finished && !loading;
    }

    public boolean isEndOfFeed() {
        return endOfFeed;
    }

    public String getEofState() {
        // Three states: "eof" once the feed has ended, "more" while a next page key is held, and
        // "none" when there is no page key, such as after resetItems.
        return endOfFeed ? "eof" : (pageKey != null ? "more" : "none");
    }

    String getPageKey() {
        return pageKey;
    }

    public FeedUpdater.LoadedFeed getLoadedFeed() {
        return loadedFeed;
    }

    public boolean getUsesSpaceLayout() {
        return isBundle() || isProfile();
    }

    public boolean isPrefetchEnabled() {
        // Every section prefetches except cover stories, which prefetch only in tablet mode.
        return !isCoverStories() || FlipboardManager.getInstance().isTabletMode();
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setLastUpdateTime2(long lastUpdateTime) {
        // Writes the same field as setLastUpdateTime.
        this.lastUpdateTime = lastUpdateTime;
    }

    public boolean isStale() {
        // STALE_AFTER_MS is 900,000 ms. A section updated 16 minutes ago is stale, one updated
        // exactly 15 minutes ago is not, and a lastUpdateTime of 0 always is.
        return System.currentTimeMillis() - lastUpdateTime > STALE_AFTER_MS;
    }

    public boolean needsUpdate() {
        // Any one of these is enough: pending personalization, no items, or stale items.
        return personalizationPending || items.isEmpty() || isStale();
    }

    public void setPersonalizationPending(boolean pending) {
        this.personalizationPending = pending;
    }

    public void setListener(Object listener) {
        this.listener = listener;
    }

    public void refreshSection(boolean wasAutoRefresh, boolean loadMore) {
        // Delegates to FeedUpdater; the hooks below are how FeedUpdater reports back.
        FeedUpdater.refreshSection(this, wasAutoRefresh, loadMore);
    }

    /** Loads the feed when nothing is loaded yet or the items are stale. */
    public void update() {
        FeedUpdater.updateFeed(this, false);
    }

    public void notifyChanged(UpdateType type, Object arg) {
        // Goes to the legacy observer list only; the Rx streams are not told.
        notifyObservers(type, arg);
    }

    // Called by FeedUpdater.

    void onFetchQueued() {
        // Only the fetch stream hears of queuing; no flag changes.
        fetchEvents.emit(new FetchEvent.Queued(this));
    }

    void onFetchStarted(boolean isLoadMore) {
        // The order matters: flags first, then for a full fetch the items are cleared and
        // SectionReset is emitted before LoadingEvent, Started and IN_PROGRESS, so no listener
        // sees the old items after the start.
        loading = true;
        finished = false;
        if (!isLoadMore) {
            resetItems();
        }
        feedEvents.emit(new FeedLoadResult.LoadingEvent(getRemoteId(), isLoadMore));
        fetchEvents.emit(new FetchEvent.Started(this, isLoadMore));
        // IN_PROGRESS carries true while the update runs and false once it has ended.
        notifyChanged(UpdateType.IN_PROGRESS, Boolean.TRUE);
    }

    void onFetchFinished(boolean isLoadMore, String nextPageKey, boolean neverLoadMore, boolean hadNewItems) {
        loading = false;
        finished = true;
        // Example: nextPageKey "p2" with neverLoadMore false leaves endOfFeed false and the eof
        // state "more"; a null key ends the feed.
        pageKey = nextPageKey;
        endOfFeed = neverLoadMore || nextPageKey == null;
        lastUpdateTime = System.currentTimeMillis();
        personalizationPending = false;
        // The snapshot counts every item held now, load-more items included.
        loadedFeed = new FeedUpdater.LoadedFeed(getRemoteId(), items.size(), lastUpdateTime);
        // Items and metadata go to ItemCache before any listener is told the fetch finished.
        ItemCache.saveItems(this, true);
        ItemCache.saveMeta(this);
        feedEvents.emit(new FeedLoadResult.DoneEvent(getRemoteId(), isLoadMore));
        fetchEvents.emit(new FetchEvent.Finished(this));
        // upToDate is the inverse of hadNewItems; the same SectionUpdate goes to this section's
        // stream and to the global one.
        SectionUpdate update = new SectionUpdate(this, !hadNewItems, true);
        sectionEvents.emit(update);
        sectionEntryEvents.emit(update);
        // END_UPDATE carries the load-more flag and comes before IN_PROGRESS false.
        notifyChanged(UpdateType.END_UPDATE, isLoadMore);
        notifyChanged(UpdateType.IN_PROGRESS, Boolean.FALSE);
    }

    void onFetchFailed(boolean isLoadMore, Throwable error) {
        // pageKey, endOfFeed, lastUpdateTime and the items are left as they were, so a retried
        // load-more asks for the same page.
        loading = false;
        // A failed update leaves the section unfinished, which is how observers tell failure.
        finished = false;
        feedEvents.emit(new FeedLoadResult.ErrorEvent(getRemoteId(), isLoadMore, error));
        fetchEvents.emit(new FetchEvent.Failed(this, error));
        // A Throwable that is not an Exception, such as an Error, is wrapped, so the EXCEPTION
        // argument is always an Exception.
        notifyChanged(UpdateType.EXCEPTION, error instanceof Exception ? error : new Exception(error));
        notifyChanged(UpdateType.IN_PROGRESS, Boolean.FALSE);
    }

    void onFetchCancelled() {
        // finished stays false, as onFetchStarted left it; only the fetch stream and the observers
        // learn of the cancel, and getEventBus gets no DoneEvent.
        loading = false;
        fetchEvents.emit(new FetchEvent.Cancelled(this));
        notifyChanged(UpdateType.IN_PROGRESS, Boolean.FALSE);
    }

    /**
     * Fills the items from the disk cache when nothing was loaded yet, and tells the listeners
     * that the section's content is complete.
     */
    void restoreFromCache() {
        if (items.isEmpty()) {
            // Cached items go through addItem with isLoadMore false, so they get positions from 0
            // and are emitted on all streams like fetched items; any item already present skips
            // the restore.
            for (FeedItem item : ItemCache.readItems(this)) {
                addItem(item, false);
            }
        }
        // Marks the section finished without touching loading, lastUpdateTime or pageKey, so a
        // restored section can still be stale.
        finished = true;
        feedEvents.emit(new FeedLoadResult.DoneEvent(getRemoteId(), false));
        fetchEvents.emit(new FetchEvent.Finished(this));
    }

    @Override
    public boolean equals(Object o) {
        // Equality follows remoteIdsMatch, so a section with id "auth/x" equals one with id "x".
        return o instanceof Section && matchesSection((Section) o);
    }

    @Override
    public int hashCode() {
        // Hashes the normalized id, so ids that are equal under remoteIdsMatch hash alike; a null
        // id hashes to 0.
        String id = normalize(getRemoteId());
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Section[" + getRemoteId() + ": " + getDisplayTitle() + "]";
    }

    // ---------------------------------------------------------------------------------------
    // Nested types

    /**
     * The feed's metadata as the server sends it (the "section" of the metadata item in the
     * updateFeed stream). Stored by ItemCache as JSON, so it holds plain fields.
     */
    public static class Meta {
        public String title;
        public String description;
        public String sourceURL;
        public String magazineTarget;
        public String magazineFederatedName;
        public boolean magazineContributorsCanInviteOthers;
        public boolean dynamicFeed;
        public boolean videoIcon;
        /**
         * True until apply copies the server's value.
         */
        public boolean canShare = true;
        public boolean numbered;
        public boolean isMember;
        public boolean isProfileFederated;
        public String joinTarget;
        public String rootTopic;
        public String authorDisplayName;
        public String authorDescription;
        public String authorUsername;
        public String authorURL;
        public Image authorImage;
        public Author sponsoredAuthor;
        public Note reason;
        public Note reasonSimple;
        public FeedSectionLink profileSectionLink;
        public Image tileImage;
        public Image mastheadLogoLight;
        public Image mastheadLogoDark;
        public Image mastheadAvatarImageLight;
        public String briefingSectionImageUrl;
        public String partnerId;
        public String socialId;
        public String contentType;
        public String subhead;
        public String noContentDisplayStyle;
        /**
         * getItemCount reports this while no items are loaded.
         */
        public int itemCount;
        /**
         * getMetric reports followers only when the count is above zero.
         */
        public int followers;
        /** The section's ad units (its ad-server unit among them), as the server sent them. */
        public flipboard.model.AdHints adHints;
        /** Set when the metadata changed locally and has not been saved yet. */
        public transient boolean modified;

        /** Copies what the server sent. */
        public void apply(FeedSection s) {
            // Every field below is replaced, nulls included, so values set earlier, such as the
            // author fields from a section link, are lost when the server omits them; rootTopic,
            // subhead, isProfileFederated and briefingSectionImageUrl are not touched.
            title = s.title;
            description = s.description;
            sourceURL = s.sourceURL;
            contentType = s.type;
            magazineTarget = s.magazineTarget;
            magazineFederatedName = s.magazineFederatedName;
            magazineContributorsCanInviteOthers = s.magazineContributorsCanInviteOthers;
            dynamicFeed = s.dynamicFeed;
            videoIcon = s.videoIcon;
            canShare = s.canShare;
            // The server's enumerated flag is stored as numbered, and its type went to contentType
            // above.
            numbered = s.enumerated;
            isMember = s.isMember;
            joinTarget = s.joinTarget;
            authorDisplayName = s.authorDisplayName;
            authorDescription = s.authorDescription;
            authorUsername = s.authorUsername;
            authorURL = s.authorURL;
            authorImage = s.authorImage;
            sponsoredAuthor = s.sponsoredAuthor;
            reason = s.reason;
            reasonSimple = s.reasonSimple;
            profileSectionLink = s.profileSectionLink;
            tileImage = s.tileImage;
            mastheadLogoLight = s.mastheadLogoLight;
            mastheadLogoDark = s.mastheadLogoDark;
            mastheadAvatarImageLight = s.mastheadAvatarImageLight;
            partnerId = s.partnerId;
            socialId = s.socialId;
            itemCount = s.itemCount;
            followers = s.followers;
            noContentDisplayStyle = s.noContentDisplayStyle;
            adHints = s.adhints;
            // Marks the metadata modified even when every value is unchanged.
            modified = true;
        }

        public String getMagazineTarget() {
            return magazineTarget;
        }

        public boolean getVideoIcon() {
            return videoIcon;
        }

        public String getRootTopic() {
            return rootTopic;
        }

        public void setRootTopic(String rootTopic) {
            // The setters mark the metadata modified; setModified sets the flag directly.
            this.rootTopic = rootTopic;
            this.modified = true;
        }

        public FeedSectionLink getProfileSectionLink() {
            return profileSectionLink;
        }

        public String getAuthorUsername() {
            return authorUsername;
        }

        public String getAuthorUrl() {
            return authorURL;
        }

        public void setAuthorDisplayName(String authorDisplayName) {
            this.authorDisplayName = authorDisplayName;
            this.modified = true;
        }

        public Image getMastHeadAvatarLight() {
            return mastheadAvatarImageLight;
        }

        public void setModified(boolean modified) {
            this.modified = modified;
        }
    }

    /** Settings of one section kept in the app's shared preferences, keyed by the remote id. */
    public static final class Prefs {
        private final Section section;

        /**
         * Only getPrefs creates one.
         */
        Prefs(Section section) {
            this.section = section;
        }

        private android.content.SharedPreferences store() {
            return FlipboardManager.getInstance().getSharedPreferences();
        }

        public String getJoinTarget() {
            // Not kept in the preferences: the join target is read from the section's metadata.
            return section.meta.joinTarget;
        }

        public long getLastShownFollowDiscoveryTimeMillis() {
            // The key is the prefix plus the remote id; 0 when nothing was recorded.
            return store().getLong("follow_discovery_shown_" + section.getRemoteId(), 0L);
        }

        public void setLastShownFollowDiscoveryTimeMillis(long time) {
            // SharedPreferences.apply writes to disk in the background, and the new value can be
            // read at once.
            store().edit().putLong("follow_discovery_shown_" + section.getRemoteId(), time).apply();
        }
    }

    /** Adapts a filter function (FeedItem -> Boolean) for item predicates. */
    public static final class ItemFilter {
        private ItemFilter() {
        }

        @SuppressWarnings("unchecked")
        public static boolean matches(Function1 filter, Object item) {
            // Only a Boolean true counts; null or any other result gives false.
            Object result = filter.invoke(item);
            return Boolean.TRUE.equals(result);
        }
    }

    /** An update of a section ended; upToDate when it brought nothing new. */
    public static final class SectionUpdate {
        private final Section section;
        private final boolean upToDate;
        private final boolean updateFinished;

        /**
         * onFetchFinished always passes true for updateFinished.
         */
        public SectionUpdate(Section section, boolean upToDate, boolean updateFinished) {
            this.section = section;
            this.upToDate = upToDate;
            this.updateFinished = updateFinished;
        }

        public Section getSection() {
            return section;
        }

        public boolean isUpToDate() {
            return upToDate;
        }

        public boolean isUpdateFinished() {
            return updateFinished;
        }
    }

    /** Results of loading a section's feed, on {@link #getEventBus()}. */
    public abstract static class FeedLoadResult {
        private final String sectionId;
        private final boolean isLoadMore;

        FeedLoadResult(String sectionId, boolean isLoadMore) {
            this.sectionId = sectionId;
            this.isLoadMore = isLoadMore;
        }

        public String getSectionId() {
            return sectionId;
        }

        public boolean isLoadMore() {
            return isLoadMore;
        }

        /** Whether the load has ended, done or failed. */
        public boolean isCompleted() {
            // LoadingEvent, SectionReset and ItemAdded are not completed.
            return this instanceof DoneEvent || this instanceof ErrorEvent;
        }

        public static final class LoadingEvent extends FeedLoadResult {
            public LoadingEvent(String sectionId, boolean isLoadMore) {
                super(sectionId, isLoadMore);
            }
        }

        public static final class SectionReset extends FeedLoadResult {
            public SectionReset(String sectionId) {
                // A reset is never a load-more.
                super(sectionId, false);
            }
        }

        public static final class ItemAdded extends FeedLoadResult {
            private final FeedItem item;

            public ItemAdded(String sectionId, FeedItem item, boolean isLoadMore) {
                super(sectionId, isLoadMore);
                this.item = item;
            }

            public FeedItem getItem() {
                return item;
            }
        }

        /**
         * Emitted by onFetchFinished and by restoreFromCache.
         */
        public static final class DoneEvent extends FeedLoadResult {
            public DoneEvent(String sectionId, boolean isLoadMore) {
                super(sectionId, isLoadMore);
            }
        }

        public static final class ErrorEvent extends FeedLoadResult {
            @Nullable
            private final Throwable error;

            /**
             * The error is kept as FeedUpdater passed it, not wrapped.
             */
            public ErrorEvent(String sectionId, boolean isLoadMore, @Nullable Throwable error) {
                super(sectionId, isLoadMore);
                this.error = error;
            }

            @Nullable
            public Throwable getError() {
                return error;
            }
        }
    }

    /** Progress of a fetch, on {@link #eventBus()}. */
    public abstract static class FetchEvent {
        private final Section section;

        FetchEvent(Section section) {
            this.section = section;
        }

        public Section section() {
            return section;
        }

        public static final class Queued extends FetchEvent {
            public Queued(Section section) {
                super(section);
            }
        }

        public static final class Started extends FetchEvent {
            private final boolean loadMore;

            public Started(Section section, boolean loadMore) {
                super(section);
                this.loadMore = loadMore;
            }

            public boolean isLoadMore() {
                return loadMore;
            }
        }

        public static final class MetadataChanged extends FetchEvent {
            public MetadataChanged(Section section) {
                super(section);
            }
        }

        public static final class ItemAdded extends FetchEvent {
            private final FeedItem item;

            public ItemAdded(Section section, FeedItem item) {
                super(section);
                this.item = item;
            }

            public FeedItem item() {
                return item;
            }
        }

        /**
         * Emitted by onFetchFinished and restoreFromCache, and at the end of cachedEvents.
         */
        public static final class Finished extends FetchEvent {
            public Finished(Section section) {
                super(section);
            }
        }

        public static final class Cancelled extends FetchEvent {
            public Cancelled(Section section) {
                super(section);
            }
        }

        /**
         * Emitted by onFetchFailed with the error as received; only the observer list gets the
         * wrapped Exception.
         */
        public static final class Failed extends FetchEvent {
            private final Throwable error;

            public Failed(Section section, Throwable error) {
                super(section);
                this.error = error;
            }

            public Throwable error() {
                return error;
            }
        }
    }

    /** Changes of any section, on the global {@link #eventBus}. */
    public abstract static class SectionEvent {

        /** A section's follow/membership state changed. */
        public static final class SectionChanged extends SectionEvent {
            private final Section section;

            /**
             * Emitted by setSubscribed on every call, whether or not the value changed.
             */
            public SectionChanged(Section section) {
                this.section = section;
            }

            public Section getSection() {
                return section;
            }
        }

        /** A link inside a section was opened or changed. */
        public static final class LinkEvent extends SectionEvent {
            private final String remoteId;

            public LinkEvent(String remoteId) {
                this.remoteId = remoteId;
            }

            public String getRemoteId() {
                return remoteId;
            }
        }

        /** An item was loaded into the section with this id. */
        public static final class FeedLoadResult extends SectionEvent {
            private final String id;
            private final FeedItem item;

            /**
             * addItem emits this for each item, with the section's remote id.
             */
            public FeedLoadResult(String id, FeedItem item) {
                this.id = id;
                this.item = item;
            }

            public String getId() {
                return id;
            }

            public FeedItem getItem() {
                return item;
            }
        }
    }
}
