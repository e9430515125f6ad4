package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * What the stand-in content server holds: the data file a run loads into it, plus everything the
 * app sends it afterwards (accounts, likes, comments, follows, flips, magazines, boards, state).
 * Nothing is written back to disk; a new start begins again from the data file.
 *
 * The data file is one JSON object; every key is optional:
 * <pre>
 * "topics":   [section]              sections whose feedType defaults to "topic"
 * "sections": [section]              section = {remoteid, feedType, title, description, image (URL),
 *                                    items: [FeedItem as the app reads it], for magazines also ownerid,
 *                                    magazineTarget, magazineVisibility, contributors: [uid]; any other
 *                                    key is passed on in the section's FeedSection}
 * "users":    [{uid (numeric), username, email, password, name, description, image, magicLinkToken,
 *               toc: [section id] (the followed sections of the synced state), follows: [uid]}]
 * "notifications": [{uid, from (uid), type (like|comment|follow|flip), text, item (item id), dateCreated}]
 * "config":   {"config.json": {...}, "services.json": {...}, ...}   served at v1/static/NAME
 * "images":   {"NAME.png": {width, height, color "#rrggbb"}}       served at images/NAME.png
 * "videos":   {"NAME": {durationMs}}                              served at videos/NAME, a silent clip
 * "ads":      [{section, page, ad: {Ad as the app reads it}}]     answered by the ad server's /query
 * "userComms": [{id, ...}]                                         answered by /v1/users/edu
 * "thanksLists": {pageKey: [section]}                             getMyThanksLists' sections (Local TV: "local")
 * </pre>
 * Every "{{baseUrl}}" in the file is replaced by the running server's base URL, so image URLs can point
 * back at it. Section ids match whether their slashes are written "/" or "%2F".
 */
final class FlapData {

    /** The home feed, the user's likes and the user's notifications are sections computed per user. */
    static final String HOME_SECTION = "auth/flipboard/coverstories";
    static final String LIKES_SECTION = "auth/flipboard/curator/likes";
    static final String NOTIFICATIONS_SECTION = "auth/flipboard/notifications";
    static final String PROFILE_PREFIX = "flipboard/user/";
    static final String MAGAZINE_PREFIX = "flipboard/magazine/";
    static final String BOARD_PREFIX = "flipboard/board/";

    static final class User {
        final String uid;
        String username;
        String email;
        String password;
        /** The token a sign-in link carries; from the data file or made by requestMagicLink, used once. */
        String magicLinkToken;
        String name;
        String description;
        String image;
        boolean privateProfile;
        boolean apEnabled;
        final Set<String> following = new LinkedHashSet<>();
        final Set<String> blocked = new LinkedHashSet<>();
        final Set<String> read = new LinkedHashSet<>();
        /** The user's magazines, in the order the user keeps them. */
        final List<String> magazines = new ArrayList<>();
        final List<Board> boards = new ArrayList<>();
        final List<String> favorites = new ArrayList<>();
        int favoritesVersion = 1;
        final Set<String> bookmarks = new LinkedHashSet<>();
        final Set<String> pushTokens = new LinkedHashSet<>();
        final List<JsonObject> notifications = new ArrayList<>();
        int unreadNotifications;
        /** Third-party (Fediverse) accounts connected through v1/users/services, as myServices entries. */
        final List<JsonObject> services = new ArrayList<>();
        /** The "data" part of the user state, null until the app or the data file gives one. */
        JsonObject stateData;
        int stateRevision = -1;
        long stateModified;

        User(String uid) {
            this.uid = uid;
        }

        boolean isAccount() {
            return email != null || username != null;
        }

        String displayName() {
            return name != null ? name : username != null ? username : "User " + uid;
        }

        /** Section ids the user follows, read from the tocSections of the synced state. */
        List<String> tocIds() {
            List<String> ids = new ArrayList<>();
            if (stateData != null && stateData.has("tocSections") && stateData.get("tocSections").isJsonArray()) {
                for (JsonElement e : stateData.getAsJsonArray("tocSections")) {
                    if (e.isJsonObject() && e.getAsJsonObject().has("remoteid")) {
                        ids.add(e.getAsJsonObject().get("remoteid").getAsString());
                    }
                }
            }
            return ids;
        }
    }

    static final class Section {
        final String id;
        String feedType;
        String title;
        String description;
        String image;
        String ownerId;
        String magazineTarget;
        String visibility = "public";
        boolean contributorsCanInvite;
        String pinnedItem;
        String coverItem;
        long created;
        final Set<String> contributors = new LinkedHashSet<>();
        /** Extra FeedSection fields from the data file, passed on as given. */
        JsonObject extra = new JsonObject();
        /** Newest first. */
        final List<JsonObject> items = new ArrayList<>();

        Section(String id) {
            this.id = id;
        }

        boolean isMagazine() {
            return "magazine".equals(feedType);
        }
    }

    static final class Board {
        final String boardId;
        String title;
        String description;
        String rootTopic;
        int version = 1;
        final List<String> sections = new ArrayList<>();
        final List<String> exclusions = new ArrayList<>();
        /** The board's filter expression as the app sent it ("filters"), or null. */
        JsonElement filter;

        Board(String boardId) {
            this.boardId = boardId;
        }

        String remoteId() {
            return makeId(BOARD_PREFIX, boardId);
        }
    }

    static final class Comment {
        final String id;
        final String itemId;
        final String parentId;
        final String uid;
        final String text;
        final long created;

        Comment(String id, String itemId, String parentId, String uid, String text, long created) {
            this.id = id;
            this.itemId = itemId;
            this.parentId = parentId;
            this.uid = uid;
            this.text = text;
            this.created = created;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    /** Keyed by normalized section id (see {@link #key}). */
    final Map<String, Section> sections = new LinkedHashMap<>();
    /** Every item the server knows, by id, for likes, comments and flips. */
    final Map<String, JsonObject> items = new LinkedHashMap<>();
    /** Which section each item was first loaded or flipped into. */
    final Map<String, String> itemSection = new LinkedHashMap<>();
    final Map<String, JsonElement> configFiles = new LinkedHashMap<>();
    final Map<String, JsonObject> images = new LinkedHashMap<>();
    final Map<String, JsonObject> videos = new LinkedHashMap<>();
    final List<JsonObject> ads = new ArrayList<>();
    final List<JsonObject> userComms = new ArrayList<>();
    /** Who liked each object, and when (seconds). */
    final Map<String, Map<String, Long>> likes = new LinkedHashMap<>();
    final Map<String, List<String>> shares = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    final Map<String, String> shortLinks = new LinkedHashMap<>();
    final List<JsonObject> flags = new ArrayList<>();
    /** Ads: the ad queries the app sent (their fields) and the ads it reported. */
    final List<JsonObject> adQueries = new ArrayList<>();
    final List<JsonObject> adReports = new ArrayList<>();
    final List<JsonObject> adClicks = new ArrayList<>();
    final long loadedAt = System.currentTimeMillis();
    /** Fediverse: the accounts of the instance that this server also plays (data file "fediverseAccounts"). */
    final List<JsonObject> fediverseAccounts = new ArrayList<>();
    /** The feed requests that the app sent: sections and limit. */
    final List<JsonObject> feedRequests = new ArrayList<>();
    /** The sections of getMyThanksLists, by pageKey (data file "thanksLists"). */
    final Map<String, List<String>> thanksLists = new LinkedHashMap<>();
    private final Map<String, Integer> nextIds = new LinkedHashMap<>();

    /** Loads a data file; every "{{baseUrl}}" in it becomes the running server's base URL. */
    static FlapData load(Path dataFile, String baseUrl) throws IOException {
        String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8).replace("{{baseUrl}}", baseUrl);
        JsonObject root = JsonParser.parseString(text).getAsJsonObject();
        FlapData data = new FlapData();
        for (JsonElement e : array(root, "topics")) {
            data.addSection(e.getAsJsonObject(), "topic");
        }
        for (JsonElement e : array(root, "sections")) {
            data.addSection(e.getAsJsonObject(), null);
        }
        if (root.has("thanksLists")) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("thanksLists").entrySet()) {
                for (JsonElement s : e.getValue().getAsJsonArray()) {
                    data.addSection(s.getAsJsonObject(), "section");
                    data.thanksLists.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(string(s.getAsJsonObject(), "remoteid"));
                }
            }
        }
        for (JsonElement e : array(root, "users")) {
            data.addUser(e.getAsJsonObject());
        }
        if (root.has("config")) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("config").entrySet()) {
                data.configFiles.put(e.getKey(), e.getValue());
            }
        }
        if (root.has("images")) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("images").entrySet()) {
                data.images.put(e.getKey(), e.getValue().getAsJsonObject());
            }
        }
        if (root.has("videos")) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("videos").entrySet()) {
                data.videos.put(e.getKey(), e.getValue().getAsJsonObject());
            }
        }
        for (JsonElement e : array(root, "ads")) {
            data.ads.add(e.getAsJsonObject());
        }
        for (JsonElement e : array(root, "fediverseAccounts")) {
            data.fediverseAccounts.add(e.getAsJsonObject());
        }
        for (JsonElement e : array(root, "userComms")) {
            data.userComms.add(e.getAsJsonObject());
        }
        for (JsonElement e : array(root, "notifications")) {
            JsonObject n = e.getAsJsonObject();
            User to = data.users.get(string(n, "uid"));
            if (to != null) {
                data.notify(to, string(n, "from"), string(n, "type"), string(n, "text"), string(n, "item"),
                        n.has("dateCreated") ? n.get("dateCreated").getAsLong() : 0);
            }
        }
        return data;
    }

    private void addSection(JsonObject o, String defaultType) {
        String id = string(o, "remoteid");
        Section s = new Section(id);
        s.feedType = o.has("feedType") ? string(o, "feedType") : defaultType;
        s.title = string(o, "title");
        s.description = string(o, "description");
        s.image = string(o, "image");
        s.ownerId = string(o, "ownerid");
        s.magazineTarget = string(o, "magazineTarget");
        if (s.isMagazine() && s.magazineTarget == null) {
            s.magazineTarget = lastSegment(id);
        }
        if (o.has("magazineVisibility")) {
            s.visibility = string(o, "magazineVisibility");
        }
        for (JsonElement c : array(o, "contributors")) {
            s.contributors.add(c.getAsString());
        }
        s.created = o.has("dateCreated") ? o.get("dateCreated").getAsLong() : loadedAt / 1000;
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            switch (e.getKey()) {
                case "remoteid": case "feedType": case "title": case "description": case "image": case "ownerid":
                case "magazineTarget": case "magazineVisibility": case "contributors": case "dateCreated": case "items":
                    break;
                default:
                    s.extra.add(e.getKey(), e.getValue());
            }
        }
        sections.put(key(id), s);
        for (JsonElement e : array(o, "items")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            if (!item.has("id")) {
                item.addProperty("id", newId("item"));
            }
            if (!item.has("type")) {
                item.addProperty("type", "post");
            }
            if (!item.has("service")) {
                item.addProperty("service", "flipboard");
            }
            if (!item.has("dateCreated")) {
                item.addProperty("dateCreated", loadedAt / 1000 - s.items.size() * 3600L);
            }
            s.items.add(item);
            items.put(string(item, "id"), item);
            itemSection.put(string(item, "id"), s.id);
        }
    }

    private void addUser(JsonObject o) {
        User u = new User(string(o, "uid"));
        u.username = string(o, "username");
        u.email = string(o, "email");
        u.password = string(o, "password");
        u.magicLinkToken = string(o, "magicLinkToken");
        u.name = string(o, "name");
        u.description = string(o, "description");
        u.image = string(o, "image");
        for (JsonElement e : array(o, "follows")) {
            u.following.add(e.getAsString());
        }
        for (Section s : sections.values()) {
            if (s.isMagazine() && u.uid.equals(s.ownerId)) {
                u.magazines.add(s.id);
            }
        }
        if (o.has("toc")) {
            JsonArray toc = new JsonArray();
            for (JsonElement e : array(o, "toc")) {
                Section s = sections.get(key(e.getAsString()));
                JsonObject t = new JsonObject();
                t.addProperty("remoteid", e.getAsString());
                if (s != null) {
                    t.addProperty("feedType", s.feedType);
                    t.addProperty("title", s.title);
                    t.addProperty("service", "flipboard");
                }
                toc.add(t);
            }
            u.stateData = new JsonObject();
            u.stateData.add("tocSections", toc);
            u.stateRevision = 1;
            u.stateModified = loadedAt / 1000;
        }
        users.put(u.uid, u);
    }

    /** A user record for any uid the app sends; unknown uids are anonymous users kept in memory. */
    User user(String uid) {
        if (uid == null) {
            return null;
        }
        return users.computeIfAbsent(uid, User::new);
    }

    User findAccount(String usernameOrEmail) {
        if (usernameOrEmail == null) {
            return null;
        }
        for (User u : users.values()) {
            if (usernameOrEmail.equalsIgnoreCase(u.email) || usernameOrEmail.equalsIgnoreCase(u.username)) {
                return u;
            }
        }
        return null;
    }

    String newUid() {
        long max = 1000;
        for (String uid : users.keySet()) {
            try {
                max = Math.max(max, Long.parseLong(uid));
            } catch (NumberFormatException ignored) {
            }
        }
        return Long.toString(max + 1);
    }

    String newId(String prefix) {
        int n = nextIds.merge(prefix, 1, Integer::sum);
        while (items.containsKey(prefix + "-" + n) || comments.containsKey(prefix + "-" + n) || sections.containsKey(key(makeId(MAGAZINE_PREFIX, prefix + "-" + n)))) {
            n = nextIds.merge(prefix, 1, Integer::sum);
        }
        return prefix + "-" + n;
    }

    Section section(String id) {
        return id == null ? null : sections.get(key(id));
    }

    Section magazineByTarget(String target) {
        if (target == null) {
            return null;
        }
        for (Section s : sections.values()) {
            if (s.isMagazine() && (target.equals(s.magazineTarget) || key(target).equals(key(s.id)))) {
                return s;
            }
        }
        return null;
    }

    Board board(User u, String boardId) {
        for (Board b : u.boards) {
            if (b.boardId.equals(boardId) || key(b.remoteId()).equals(key(boardId))) {
                return b;
            }
        }
        return null;
    }

    /** Adds a notification for a user, unless it is the user's own action. */
    void notify(User to, String fromUid, String type, String text, String itemId, long dateCreated) {
        if (to == null || (fromUid != null && fromUid.equals(to.uid))) {
            return;
        }
        JsonObject n = new JsonObject();
        n.addProperty("id", newId("notification"));
        n.addProperty("type", "notification");
        n.addProperty("notificationType", type);
        n.addProperty("service", "flipboard");
        n.addProperty("dateCreated", dateCreated > 0 ? dateCreated : System.currentTimeMillis() / 1000);
        User from = fromUid == null ? null : users.get(fromUid);
        if (from != null) {
            n.addProperty("userid", from.uid);
            n.addProperty("authorDisplayName", from.displayName());
            n.addProperty("authorUsername", from.username);
            if (from.image != null) {
                n.add("authorImage", image(from.image));
            }
        }
        String message = text;
        if (message == null) {
            String who = from != null ? from.displayName() : "Someone";
            switch (type == null ? "" : type) {
                case "like": message = who + " liked your story"; break;
                case "comment": message = who + " commented on your story"; break;
                case "follow": message = who + " is now following you"; break;
                case "flip": message = who + " flipped a story into your magazine"; break;
                default: message = who;
            }
        }
        n.addProperty("text", message);
        if (itemId != null && items.containsKey(itemId)) {
            n.add("refersTo", items.get(itemId).deepCopy());
        }
        to.notifications.add(0, n);
        to.unreadNotifications++;
    }

    /** Section ids compare equal whether their slashes are written as "/" or "%2F". */
    static String key(String sectionId) {
        return sectionId == null ? null : sectionId.replace("%2F", "/").replace("%2f", "/");
    }

    /** A new section id in the form the app writes them, e.g. "flipboard/magazine%2F42". */
    static String makeId(String prefix, String rest) {
        int first = prefix.indexOf('/');
        return prefix.substring(0, first + 1) + prefix.substring(first + 1).replace("/", "%2F") + rest;
    }

    static String lastSegment(String id) {
        String k = key(id);
        return k.substring(k.lastIndexOf('/') + 1);
    }

    static JsonObject image(String url) {
        JsonObject o = new JsonObject();
        o.addProperty("smallURL", url);
        o.addProperty("mediumURL", url);
        o.addProperty("largeURL", url);
        return o;
    }

    static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonArray array(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static boolean matches(String text, String query) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }
}
