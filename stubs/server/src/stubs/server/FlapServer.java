/*
 * FlapServer: a stand-in for the app's own content server ("flap"), which can't be had.
 *
 * It answers, on localhost, the requests the app's jobs send to its backend (flipboard/service/FlapApi.java,
 * MagazineViewModel.buildUrl, the ad server's FlintApi): config files, sign-in and sign-up, the user's state
 * and sections, a section's items, search, comments, likes, follows, flips, magazines, boards, notifications,
 * community groups, contributor invites, "show less" choices, uploaded avatars, short links (https://flip.it/N)
 * and ads, and the issue tracker that bug reports are filed in (rest/api/2/, BugbotApiHolder's
 * "pref_key_bugbot_base_url_override"). Every answer is computed from what it holds: what a run loads into it from a JSON data file (see
 * example-data.json and FlapData) plus what the app has sent it since, all kept in memory.
 *
 * Run alone:   javac -cp gson-2.11.0.jar -d out stubs/server/src/stubs/server/*.java
 *              java -cp gson-2.11.0.jar:out stubs.server.FlapServer stubs/server/example-data.json
 *              It prints its base URL (http://127.0.0.1:PORT, no trailing slash) and runs until killed.
 *              Point the app's "pref_key_flap_base_url_override" setting (FlapBaseUrlSettings) and the ad
 *              server's "pref_key_flint_base_url_override" (FlintUrlOverrides) at that URL.
 * From tests:  FlapServer server = FlapServer.start(dataFile); ... server.baseUrl() ... server.stop();
 *
 * Paths end in the caller's uid ("v1/social/like/{uid}"); the caller is the "userid" query parameter, or
 * else that last segment. Feeds (v1/users/updateFeed) are streamed as consecutive JSON objects: per section
 * a {"type":"metadata","section":FeedSection} item on the first page, the items (FeedItem, each with
 * sectionID), then {"EOS":true,"sectionID":..,"pageKey":next} ("neverLoadMore":true on the last page).
 * Computed sections: "auth/flipboard/coverstories" (home), "auth/flipboard/curator%2Flikes",
 * "auth/flipboard/notifications", "flipboard/user%2F<uid>" (a profile's flips), "flipboard/board%2F<id>",
 * "search/<query>" (the items whose title or text holds the query: the search screen's articles),
 * "resolve/flipboard/url/<web link>" (the section that the link's path names).
 * An unknown path, or a feed request for no section that it knows, gets 404; a wrong password gets
 * success=false with errorcode 1102, which the app's sign-in code handles.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

import stubs.server.FlapData.Board;
import stubs.server.FlapData.Comment;
import stubs.server.FlapData.Section;
import stubs.server.FlapData.User;

public final class FlapServer {

    /** Error codes the app's sign-in code reacts to (SignInManager.handleLoginResult, CheckEmailResponse). */
    static final int ERROR_BAD_CREDENTIALS = 1102;
    static final int ERROR_INVALID_EMAIL = 3108;
    static final int ERROR_ACCOUNT_EXISTS = 3109;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final int DEFAULT_PAGE_SIZE = 20;

    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;
    private final FlapData data;
    private final Map<String, Handler> routes = new HashMap<>();

    private interface Handler {
        Reply handle(Request r) throws IOException;
    }

    private FlapServer(File dataFile, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        data = FlapData.load(dataFile.toPath(), baseUrl);
        registerRoutes();
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::serve);
    }

    /** Starts a server on a free localhost port, holding what the data file gives it. */
    public static FlapServer start(File dataFile) throws IOException {
        return start(dataFile, 0);
    }

    /** Starts a server on the given localhost port (0: a free one), holding what the data file gives it. */
    public static FlapServer start(File dataFile, int port) throws IOException {
        FlapServer server = new FlapServer(dataFile, port);
        server.http.start();
        return server;
    }

    /** For example "http://127.0.0.1:43125", with no trailing slash. */
    public String baseUrl() {
        return baseUrl;
    }

    /** The localhost port it listens on. */
    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: FlapServer <data file>");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        FlapServer server = start(new File(args[0]));
        System.out.println(server.baseUrl());
        System.out.flush();
    }

    private void registerRoutes() {
        // Accounts
        routes.put("v1/flipboard/login", this::login);
        routes.put("v1/users/xauthLogin", this::login);
        routes.put("v1/flipboard/requestMagicLink", this::requestMagicLink);
        routes.put("v1/flipboard/loginWithMagicLink", this::loginWithMagicLink);
        routes.put("v1/flipboard/connect", this::signUp);
        routes.put("v1/flipboard/updateAccount", this::updateAccount);
        routes.put("v1/flipboard/updateEmail", this::updateEmail);
        routes.put("v1/flipboard/changeEmail", this::changeEmail);
        routes.put("v1/flipboard/changePassword", this::changePassword);
        routes.put("v1/flipboard/updateAccountProfile", this::updateProfile);
        routes.put("v1/flipboard/checkEmail", this::checkEmail);
        routes.put("v1/flipboard/checkUsername", this::checkUsername);
        routes.put("v1/flipboard/logout", r -> json(ok()));
        routes.put("v1/flipboard/userInfo", r -> json(userInfo(requireUser(r))));
        routes.put("v1/social/registerNotification", this::registerPush);
        routes.put("v1/social/unregisterNotification", this::registerPush);
        // State
        routes.put("v1/social/getState", this::getState);
        routes.put("v1/social/putState", this::putState);
        // Sections and their items
        routes.put("v1/users/updateFeed", this::updateFeed);
        routes.put("v1/social/read", this::markRead);
        routes.put("v1/social/unread", this::markRead);
        routes.put("v1/social/sectionSearch", this::search);
        routes.put("v1/social/unreadCount", this::unreadCount);
        // Social actions
        routes.put("v1/social/like", this::like);
        routes.put("v1/social/unlike", this::like);
        routes.put("v1/social/activity", this::activity);
        routes.put("v1/social/comments", this::activity);
        routes.put("v1/social/comment", this::oneComment);
        routes.put("v1/social/reply", this::reply);
        routes.put("v1/social/deleteComment", this::deleteComment);
        routes.put("v1/social/bookmark", this::bookmark);
        routes.put("v1/social/follow", this::follow);
        routes.put("v1/social/unfollow", this::follow);
        routes.put("v1/social/followers", this::followers);
        routes.put("v1/social/suggestedFollows", this::suggestedFollows);
        routes.put("v1/social/block", this::block);
        routes.put("v1/social/unblock", this::block);
        routes.put("v1/social/blocks", this::blocks);
        routes.put("v1/social/flagItem", this::flag);
        routes.put("v1/social/shareWithComment", this::flip);
        routes.put("v1/social/destroy", this::removeFlip);
        routes.put("v1/social/shortenSection", this::shortenSection);
        routes.put("v1/social/shortenURL", this::shortenUrl);
        routes.put("v1/social/lengthenURL", this::lengthenUrl);
        // Magazines
        routes.put("v1/curator/magazines", this::magazines);
        routes.put("v1/curator/contributorMagazines", this::contributorMagazines);
        routes.put("v1/curator/createMagazine", this::createMagazine);
        routes.put("v1/curator/editMagazine", this::editMagazine);
        routes.put("v1/curator/destroyMagazine", this::destroyMagazine);
        routes.put("v1/curator/moveMagazineAfterMagazine", this::moveMagazine);
        routes.put("v1/curator/removeContributor", this::removeContributor);
        // Boards and home carousel favorites
        routes.put("v1/flipboard/boards", this::boards);
        routes.put("v1/flipboard/createBoard", this::createBoard);
        routes.put("v1/flipboard/updateBoard", this::updateBoard);
        routes.put("v1/flipboard/deleteBoards", this::deleteBoards);
        routes.put("v1/userstate/getCarouselFavorites", this::favorites);
        routes.put("v1/userstate/addCarouselFavorites", this::addFavorites);
        routes.put("v1/userstate/removeCarouselFavorites", this::removeFavorites);
        routes.put("v1/userstate/moveCarouselFavorite", this::moveFavorite);
        // Comments, flips and custom feeds: the commentary screen's reads, and a link's article for the flip screen
        routes.put("v1/social/commentary", this::activity);
        routes.put("v1/social/flips", this::activity);
        routes.put("v1/social/likes", this::activity);
        routes.put("v1/social/urlMetadata", this::urlMetadata);
        routes.put("v1/flipboard/reserveURL", this::reserveUrl);
        routes.put("v1/flipboard/uploadImage", this::uploadImage);
        // Education messages and the ad server (FlintApi)
        routes.put("v1/users/edu", this::userComms);
        routes.put("query", this::adQuery);
        routes.put("metric", r -> json(ok()));
        // Home area: the first-launch topic picker
        routes.put("v1/flipboard/recommendBoards", this::recommendBoards);
        // Ads: a reader's report of an ad (AdHelper.submitAdReport)
        routes.put("v1/social/flagAd", this::flagAd);
        // A connected service's section list (services.json's subsectionMethodName) and Local TV's locations
        routes.put("v1/social/getMyLists", this::myLists);
        routes.put("v1/social/getMyThanksLists", this::thanksLists);
        // Ads: the click trackers that the data file's ads name ("{{baseUrl}}/adClick?...")
        routes.put("adClick", this::adClick);
        // Settings: the magazines whose notifications the user gets
        routes.put("v1/curator/magazineSubscriptions", this::magazineSubscriptions);
        registerFediverseRoutes();
        registerAccountExtraRoutes();
    }

    // ---- HTTP plumbing -------------------------------------------------------------------------

    static final class Request {
        final String method;
        final String path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final com.sun.net.httpserver.Headers headers;
        String pathUid;
        String uid;
        /** The request's body as sent (JSON bodies are read by the routes that take them). */
        String bodyText = "";
        /** The same body as bytes (an uploaded image). */
        byte[] bodyBytes = new byte[0];

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            headers = ex.getRequestHeaders();
            URI uri = ex.getRequestURI();
            String p = uri.getRawPath();
            while (p.startsWith("/")) {
                p = p.substring(1);
            }
            while (p.endsWith("/")) {
                p = p.substring(0, p.length() - 1);
            }
            path = p;
            parseForm(uri.getRawQuery());
            byte[] body = readBody(ex);
            bodyText = new String(body, StandardCharsets.UTF_8);
            bodyBytes = body;
            String type = headers.getFirst("Content-Type");
            if (body.length > 0 && type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        private static byte[] readBody(HttpExchange ex) throws IOException {
            String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
            InputStream in = ex.getRequestBody();
            if ("deflate".equalsIgnoreCase(encoding)) {
                in = new InflaterInputStream(in);
            } else if ("gzip".equalsIgnoreCase(encoding)) {
                in = new GZIPInputStream(in);
            }
            try (InputStream body = in) {
                return body.readAllBytes();
            }
        }

        private void parseForm(String raw) {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /** All values of a repeated parameter; a single value holding commas is split as well. */
        List<String> list(String name) {
            List<String> out = new ArrayList<>();
            for (String v : params.getOrDefault(name, Collections.emptyList())) {
                for (String part : v.split(",")) {
                    if (!part.isEmpty()) {
                        out.add(part);
                    }
                }
            }
            return out;
        }

        int intParam(String name, int fallback) {
            try {
                return param(name) == null ? fallback : Integer.parseInt(param(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        boolean flag(String name) {
            String v = param(name);
            return v != null && (v.equals("true") || v.equals("1"));
        }
    }

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request r = new Request(ex);
            synchronized (isInstancePath(r.path) ? instanceLock : data) {
                reply = route(r);
            }
        } catch (Exception e) {
            reply = error(e instanceof IllegalArgumentException ? 400 : 500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("X-Flipboard-Server", "stand-in");
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (reply.contentType != null) {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        boolean noBody = reply.body == null || reply.status == 304 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    private Reply route(Request r) throws IOException {
        if (r.path.startsWith("v1/static/")) {
            return staticFile(r, r.path.substring("v1/static/".length()));
        }
        if (r.path.startsWith("images/")) {
            return image(r.path.substring("images/".length()));
        }
        if (r.path.startsWith("videos/")) {
            return video(r.path.substring("videos/".length()));
        }
        if (r.path.startsWith("rest/api/2/")) {
            return issueTracker(r, r.path.substring("rest/api/2/".length()));
        }
        Handler h = routes.get(r.path);
        int slash = r.path.lastIndexOf('/');
        if (h == null && slash > 0) {
            // Most paths end in the user id: "v1/social/like/{uid}".
            h = routes.get(r.path.substring(0, slash));
            r.pathUid = r.path.substring(slash + 1);
        }
        if (h == null) {
            return error(404, "No such endpoint: " + r.path);
        }
        String uid = r.param("userid");
        if (uid == null || uid.isEmpty()) {
            uid = r.pathUid;
        }
        r.uid = uid == null || uid.isEmpty() || uid.equals("0") || uid.equals("{uid}") ? null : uid;
        return h.handle(r);
    }

    private static Reply json(JsonElement body) {
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** Consecutive JSON objects, the way the app reads updateFeed and the streamed searches. */
    private static Reply stream(List<? extends JsonElement> objects) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement o : objects) {
            sb.append(GSON.toJson(o)).append('\n');
        }
        return new Reply(200, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        JsonObject o = fail(status, message);
        o.addProperty("code", status);
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("code", 200);
        o.addProperty("time", System.currentTimeMillis() / 1000);
        return o;
    }

    static JsonObject fail(int errorCode, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("code", 200);
        o.addProperty("time", System.currentTimeMillis() / 1000);
        o.addProperty("errorcode", errorCode);
        o.addProperty("errormessage", message);
        o.addProperty("displaymessage", message);
        return o;
    }

    private User requireUser(Request r) {
        if (r.uid == null) {
            throw new IllegalArgumentException("no user id in request");
        }
        return data.user(r.uid);
    }

    // ---- Config files and images ---------------------------------------------------------------

    private Reply staticFile(Request r, String name) {
        JsonElement file = data.configFiles.get(name);
        if (file == null) {
            return error(404, "No such file: " + name);
        }
        if (name.equals("contentGuide.json") && r.param("locale") != null) {
            file = contentGuide(file.deepCopy().getAsJsonObject(), r.param("locale"));
        }
        byte[] body = GSON.toJson(file).getBytes(StandardCharsets.UTF_8);
        String eTag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(body)) + "\"";
        String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(data.loadedAt).atOffset(ZoneOffset.UTC));
        Reply reply = eTag.equals(r.headers.getFirst("If-None-Match"))
                ? new Reply(304, null, null)
                : new Reply(200, "application/json; charset=utf-8", body);
        reply.headers.put("ETag", eTag);
        reply.headers.put("Last-Modified", lastModified);
        return reply;
    }

    /**
     * The content guide of the edition asked for ([locale]): the sections of the data's
     * "contentGuide_<locale>.json" where it has one, and that edition marked current.
     */
    private JsonObject contentGuide(JsonObject guide, String locale) {
        JsonElement own = data.configFiles.get("contentGuide_" + locale + ".json");
        if (own != null && own.getAsJsonObject().has("sections")) {
            guide.add("sections", own.getAsJsonObject().get("sections"));
        }
        JsonArray editions = guide.getAsJsonArray("editions");
        boolean known = false;
        for (JsonElement e : editions) {
            known |= locale.equals(FlapData.string(e.getAsJsonObject(), "locale"));
        }
        for (JsonElement e : known ? editions : new JsonArray()) {
            e.getAsJsonObject().addProperty("currentEdition", locale.equals(FlapData.string(e.getAsJsonObject(), "locale")));
        }
        return guide;
    }

    /** Images named in the data file, drawn as a plain coloured PNG of the given size. */
    private Reply image(String name) throws IOException {
        if (uploads.get(name) != null) {
            return uploads.get(name);
        }
        JsonObject spec = data.images.get(name);
        if (spec == null) {
            return error(404, "No such image: " + name);
        }
        int width = spec.has("width") ? spec.get("width").getAsInt() : 320;
        int height = spec.has("height") ? spec.get("height").getAsInt() : 200;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(spec.has("color") ? Color.decode(spec.get("color").getAsString()) : Color.GRAY);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    /**
     * Videos named in the data file, as a clip of the given length. The stand-in has no video encoder, so the
     * clip is sound only: 8 kHz 16-bit mono PCM silence in a WAV file, which players read from its header.
     */
    private Reply video(String name) {
        JsonObject spec = data.videos.get(name);
        if (spec == null) {
            return error(404, "No such video: " + name);
        }
        long durationMs = spec.has("durationMs") ? spec.get("durationMs").getAsLong() : 5000;
        int rate = 8000;
        int dataSize = (int) (rate * durationMs / 1000) * 2;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + dataSize).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        return new Reply(200, "audio/wav", b.array());
    }

    // ---- Accounts ------------------------------------------------------------------------------

    private Reply login(Request r) {
        String name = r.param("username");
        if (name == null) {
            name = r.param("email");
        }
        User u = data.findAccount(name);
        if (u == null || u.password == null || !u.password.equals(r.param("password"))) {
            JsonObject o = fail(ERROR_BAD_CREDENTIALS, "The username or password you entered is incorrect.");
            JsonObject details = new JsonObject();
            details.addProperty("error", ERROR_BAD_CREDENTIALS);
            details.addProperty("msg", "bad credentials");
            o.add("loginDetails", details);
            return json(o);
        }
        return json(userInfo(u));
    }

    /** The link can't be mailed, so its token is printed on standard output (or set in the data file). */
    private Reply requestMagicLink(Request r) {
        User u = data.findAccount(r.param("email"));
        if (u == null || u.email == null) {
            return json(fail(ERROR_INVALID_EMAIL, "There is no account with this email address."));
        }
        if (u.magicLinkToken == null) {
            u.magicLinkToken = java.util.UUID.randomUUID().toString();
        }
        System.out.println("magic link token for " + u.email + ": " + u.magicLinkToken);
        return json(ok());
    }

    private Reply loginWithMagicLink(Request r) {
        User u = data.findAccount(r.param("email"));
        String token = r.param("token");
        if (u == null || u.magicLinkToken == null || !u.magicLinkToken.equals(token)) {
            return json(fail(ERROR_BAD_CREDENTIALS, "This sign-in link is not valid any more."));
        }
        u.magicLinkToken = null;
        return json(userInfo(u));
    }

    /** Creates an account; a signed-out (anonymous) caller keeps its uid and its state. */
    private Reply signUp(Request r) {
        String email = r.param("email");
        String password = r.param("password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return json(fail(ERROR_INVALID_EMAIL, "Please enter a valid email address."));
        }
        if (data.findAccount(email) != null) {
            return json(fail(ERROR_ACCOUNT_EXISTS, "An account with this email already exists."));
        }
        int minLength = passwordMinLength();
        if (password == null || password.length() < minLength) {
            return json(fail(1103, "Passwords must be at least " + minLength + " characters."));
        }
        User u = r.uid != null && !data.user(r.uid).isAccount() ? data.user(r.uid) : data.user(data.newUid());
        u.email = email;
        u.password = password;
        u.name = r.param("realName");
        u.image = r.param("image");
        u.username = uniqueUsername(email.substring(0, email.indexOf('@')));
        return json(userInfo(u));
    }

    /** "PasswordMinLength" of the config.json the server holds, as the app's own check reads it. */
    private int passwordMinLength() {
        JsonElement config = data.configFiles.get("config.json");
        if (config != null && config.isJsonObject() && config.getAsJsonObject().has("PasswordMinLength")) {
            return config.getAsJsonObject().get("PasswordMinLength").getAsInt();
        }
        return 8;
    }

    private String uniqueUsername(String base) {
        String clean = base.replaceAll("[^A-Za-z0-9_]", "");
        String name = clean.isEmpty() ? "user" : clean;
        for (int i = 2; data.findAccount(name) != null; i++) {
            name = clean + i;
        }
        return name;
    }

    private Reply updateAccount(Request r) {
        User u = requireUser(r);
        String email = r.param("email");
        if (email != null) {
            User other = data.findAccount(email);
            if (other != null && other != u) {
                return json(fail(ERROR_ACCOUNT_EXISTS, "An account with this email already exists."));
            }
            u.email = email;
        }
        if (r.param("password") != null) {
            u.password = r.param("password");
        }
        if (u.username == null && u.email != null) {
            u.username = uniqueUsername(u.email.substring(0, u.email.indexOf('@')));
        }
        return json(userInfo(u));
    }

    /** Why the user may not take this e-mail: it is no address, or another account's; null when they may. */
    private Reply refusedEmail(User u, String email) {
        if (email == null || !email.contains("@")) {
            return json(fail(ERROR_INVALID_EMAIL, "Please enter a valid email address."));
        }
        User other = data.findAccount(email);
        if (other != null && other != u) {
            return json(fail(ERROR_ACCOUNT_EXISTS, "An account with this email already exists."));
        }
        return null;
    }

    private Reply updateEmail(Request r) {
        User u = requireUser(r);
        String email = r.param("email");
        Reply refused = refusedEmail(u, email);
        if (refused != null) {
            return refused;
        }
        u.email = email;
        JsonObject o = ok();
        o.addProperty("result", email);
        return json(o);
    }

    /** The e-mail change of the account settings: the password confirms it; the answer is the user's info. */
    private Reply changeEmail(Request r) {
        User u = requireUser(r);
        if (u.password == null || !u.password.equals(r.param("password"))) {
            return json(fail(ERROR_BAD_CREDENTIALS, "The password you entered is incorrect."));
        }
        String email = r.param("email");
        Reply refused = refusedEmail(u, email);
        if (refused != null) {
            return refused;
        }
        u.email = email;
        return json(userInfo(u));
    }

    private Reply changePassword(Request r) {
        User u = requireUser(r);
        if (u.password == null || !u.password.equals(r.param("password"))) {
            return json(fail(ERROR_BAD_CREDENTIALS, "The password you entered is incorrect."));
        }
        u.password = r.param("newPassword");
        return json(ok());
    }

    private Reply updateProfile(Request r) {
        User u = requireUser(r);
        if (r.param("username") != null) {
            User other = data.findAccount(r.param("username"));
            if (other != null && other != u) {
                return json(fail(ERROR_ACCOUNT_EXISTS, "That username is taken."));
            }
            u.username = r.param("username");
        } else if (r.flag("generateUsername") && u.username == null) {
            u.username = uniqueUsername(u.displayName());
        }
        if (r.param("realName") != null) {
            u.name = r.param("realName");
        }
        if (r.param("image") != null) {
            u.image = r.param("image");
        }
        if (r.param("description") != null) {
            u.description = r.param("description");
        }
        if (r.param("privateProfile") != null) {
            u.privateProfile = r.flag("privateProfile");
        }
        if (r.param("apEnabled") != null) {
            u.apEnabled = r.flag("apEnabled");
        }
        return json(userInfo(u));
    }

    private Reply checkEmail(Request r) {
        String email = r.param("email");
        JsonObject o = ok();
        int code = email == null || !email.contains("@") ? ERROR_INVALID_EMAIL : data.findAccount(email) != null ? ERROR_ACCOUNT_EXISTS : 0;
        o.addProperty("valid", code == 0);
        o.addProperty("errorcode", code);
        return json(o);
    }

    private Reply checkUsername(Request r) {
        String name = r.param("username");
        JsonObject o = ok();
        boolean valid = name != null && name.matches("[A-Za-z0-9_]{2,30}") && data.findAccount(name) == null;
        o.addProperty("username", name);
        o.addProperty("available", valid);
        o.addProperty("errorcode", valid ? 0 : ERROR_ACCOUNT_EXISTS);
        return json(o);
    }

    private Reply registerPush(Request r) {
        User u = requireUser(r);
        String token = r.param("registrationId");
        if (r.path.contains("unregister")) {
            u.pushTokens.remove(token);
        } else if (token != null) {
            u.pushTokens.add(token);
        }
        return json(ok());
    }

    /** The UserInfo the app reads after sign-in and on refresh. */
    private JsonObject userInfo(User u) {
        JsonObject o = ok();
        o.addProperty("userid", u.uid);
        o.addProperty("name", u.displayName());
        o.addProperty("privateProfile", u.privateProfile);
        o.addProperty("apEligible", false);
        o.addProperty("apEnabled", u.apEnabled);
        o.addProperty("hasToc", !u.tocIds().isEmpty());
        JsonArray services = new JsonArray();
        if (u.isAccount()) {
            JsonObject s = new JsonObject();
            s.addProperty("service", "flipboard");
            s.addProperty("userid", u.uid);
            s.addProperty("remoteid", u.uid);
            s.addProperty("name", u.displayName());
            s.addProperty("screenname", u.username);
            s.addProperty("email", u.email);
            s.addProperty("confirmedEmail", true);
            s.addProperty("description", u.description);
            if (u.image != null) {
                s.add("profileImage", FlapData.image(u.image));
            }
            s.add("profileSection", sectionMeta(profileSection(u), null));
            services.add(s);
        }
        u.services.forEach(services::add);
        o.add("myServices", services);
        JsonArray states = new JsonArray();
        if (u.stateData != null) {
            states.add(stateJson(u));
        }
        o.add("states", states);
        o.add("magazines", magazineList(u, u));
        o.add("experiments", new JsonObject());
        return o;
    }

    // ---- Fediverse (Mastodon, Pixelfed): connecting an account ---------------------------
    // The app has this server (as its backend) check the host that the user entered, then opens
    // v1/users/services?loginService=S&S_host=H in a web view. The backend registers itself with
    // the instance at http://H (api/v1/apps) and sends the browser to the instance's sign-in
    // (oauth/authorize); the instance sends it back to v1/users/serviceCallback with a code, which
    // the backend trades for a token (oauth/token), reads the account (api/v1/accounts/
    // verify_credentials), records it among the user's services and hands the user's UserInfo to
    // the app as flipboard://yoyo?json=. This server plays such an instance too (the api/v1 and
    // oauth paths, under their own lock), with the accounts of the data file's "fediverseAccounts".

    private final Object instanceLock = new Object();
    /** Instance side: registered apps by client_id, codes and tokens that it gave out. */
    private final Map<String, JsonObject> instanceApps = new HashMap<>();
    private final Map<String, JsonObject> instanceCodes = new HashMap<>();
    private final Map<String, JsonObject> instanceTokens = new HashMap<>();
    /** Backend side: the sign-ins under way, by their OAuth state. */
    private final Map<String, JsonObject> pendingConnects = new HashMap<>();

    private void registerFediverseRoutes() {
        routes.put("v1/mastodon/verifyHost", this::verifyFediverseHost);
        routes.put("v1/pixelfed/verifyHost", this::verifyFediverseHost);
        routes.put("v1/users/services", this::loginService);
        routes.put("v1/users/serviceCallback", this::serviceCallback);
        routes.put("api/v1/instance", this::instanceInfo);
        routes.put("api/v1/apps", this::instanceRegisterApp);
        routes.put("oauth/authorize", this::instanceAuthorize);
        routes.put("oauth/token", this::instanceToken);
        routes.put("api/v1/accounts/verify_credentials", this::instanceVerifyCredentials);
    }

    private static boolean isInstancePath(String path) {
        return path.startsWith("api/v1/") || path.startsWith("oauth/");
    }

    private static String enc(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static Reply redirect(String location) {
        Reply reply = new Reply(302, "text/html; charset=utf-8", new byte[0]);
        reply.headers.put("Location", location);
        return reply;
    }

    /** A call of the backend to the instance at [host]; null when it doesn't answer 200 with JSON. */
    private static JsonObject instanceCall(String host, String path, String form, String token) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://" + host + "/" + path).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            if (token != null) {
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (form != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (c.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static String validHost(String host) {
        return host != null && host.matches("[A-Za-z0-9.\\-]+(:[0-9]{1,5})?") ? host : null;
    }

    private Reply verifyFediverseHost(Request r) {
        String host = validHost(r.param("host"));
        if (host == null || instanceCall(host, "api/v1/instance", null, null) == null) {
            return error(404, "No server answers at " + r.param("host") + ".");
        }
        return json(ok());
    }

    private Reply loginService(Request r) {
        User u = requireUser(r);
        String service = r.param("loginService");
        String host = service == null ? null : validHost(r.param(service + "_host"));
        if (host == null) {
            return error(404, "No sign-in for service " + service);
        }
        String callback = baseUrl + "/v1/users/serviceCallback/" + u.uid;
        JsonObject app = instanceCall(host, "api/v1/apps",
                "client_name=Newsreader&scopes=read+write&redirect_uris=" + enc(callback), null);
        if (app == null) {
            return error(502, "The server at " + host + " did not register the app.");
        }
        String state = java.util.UUID.randomUUID().toString();
        JsonObject pending = new JsonObject();
        pending.addProperty("uid", u.uid);
        pending.addProperty("service", service);
        pending.addProperty("host", host);
        pending.addProperty("callback", callback);
        pending.addProperty("client_id", app.get("client_id").getAsString());
        pending.addProperty("client_secret", app.get("client_secret").getAsString());
        pendingConnects.put(state, pending);
        return redirect("http://" + host + "/oauth/authorize?response_type=code&scope=read+write&client_id="
                + enc(app.get("client_id").getAsString()) + "&redirect_uri=" + enc(callback) + "&state=" + enc(state));
    }

    private Reply serviceCallback(Request r) {
        JsonObject p = pendingConnects.remove(String.valueOf(r.param("state")));
        if (p == null || r.param("code") == null) {
            return error(400, "No sign-in under way for this answer.");
        }
        String host = p.get("host").getAsString();
        JsonObject token = instanceCall(host, "oauth/token", "grant_type=authorization_code&code=" + enc(r.param("code"))
                + "&client_id=" + enc(p.get("client_id").getAsString()) + "&client_secret=" + enc(p.get("client_secret").getAsString())
                + "&redirect_uri=" + enc(p.get("callback").getAsString()), null);
        JsonObject account = token == null ? null : instanceCall(host, "api/v1/accounts/verify_credentials", null, token.get("access_token").getAsString());
        User u = data.user(p.get("uid").getAsString());
        String service = p.get("service").getAsString();
        JsonObject result;
        if (account == null) {
            result = fail(1104, "The server at " + host + " did not let you sign in.");
        } else {
            JsonObject s = new JsonObject();
            s.addProperty("service", service);
            s.addProperty("userid", account.get("id").getAsString());
            s.addProperty("remoteid", account.get("id").getAsString());
            s.addProperty("name", FlapData.string(account, "display_name"));
            s.addProperty("screenname", account.get("username").getAsString() + "@" + host);
            s.addProperty("profileURL", "http://" + host + "/@" + account.get("username").getAsString());
            u.services.removeIf(old -> service.equals(FlapData.string(old, "service")));
            u.services.add(s);
            result = userInfo(u);
        }
        return redirect("flipboard://yoyo?json=" + enc(GSON.toJson(result)));
    }

    /**
     * Mastodon's api/v1/instance answers with many more fields (version, description, stats and
     * others). This one gives only uri, title and registrations, and uri repeats the request's
     * Host header, so any host that reaches this server passes verifyHost.
     */
    private Reply instanceInfo(Request r) {
        JsonObject o = new JsonObject();
        o.addProperty("uri", r.headers.getFirst("Host"));
        o.addProperty("title", "Stand-in instance");
        o.addProperty("registrations", false);
        return json(o);
    }

    private Reply instanceRegisterApp(Request r) {
        // Mastodon also requires client_name and answers 422 when it is missing. Here only
        // redirect_uris is checked, and the error body has this server's success/errorcode form,
        // not Mastodon's {"error": ...}.
        if (r.param("redirect_uris") == null) {
            return error(422, "redirect_uris is missing");
        }
        JsonObject app = new JsonObject();
        // Mastodon's answer also carries website and vapid_key, which are left out here; the id
        // only counts the apps registered since start.
        app.addProperty("id", Integer.toString(instanceApps.size() + 1));
        app.addProperty("name", r.param("client_name"));
        // The whole redirect_uris value is kept as one address, and authorize and token compare it
        // exactly, whereas Mastodon accepts several addresses separated by line breaks.
        app.addProperty("redirect_uri", r.param("redirect_uris"));
        app.addProperty("client_id", java.util.UUID.randomUUID().toString());
        app.addProperty("client_secret", java.util.UUID.randomUUID().toString());
        instanceApps.put(app.get("client_id").getAsString(), app);
        return json(app);
    }

    /** The instance's sign-in page (GET) and its form (POST to the same address). */
    private Reply instanceAuthorize(Request r) {
        // Mastodon signs the user in with e-mail and password in a session and then shows a
        // separate page to authorize or deny the app. Here one form takes username and password,
        // and a right POST issues the code at once. Scope and response_type are not checked, and a
        // code stays valid until it is traded.
        JsonObject app = instanceApps.get(String.valueOf(r.param("client_id")));
        if (app == null || !app.get("redirect_uri").getAsString().equals(r.param("redirect_uri"))) {
            return error(400, "Unknown client or redirect_uri");
        }
        JsonObject account = null;
        for (JsonObject a : data.fediverseAccounts) {
            if (a.get("username").getAsString().equals(r.param("username")) && a.get("password").getAsString().equals(r.param("password"))) {
                account = a;
            }
        }
        if (!"POST".equals(r.method) || account == null) {
            String page = "<html><body><p>Sign in to authorize " + app.get("name").getAsString() + "</p>"
                    + ("POST".equals(r.method) ? "<p>Wrong username or password</p>" : "")
                    + "<form method=\"post\"><input name=\"username\"><input name=\"password\" type=\"password\">"
                    + "<button>Authorize</button></form></body></html>";
            return new Reply("POST".equals(r.method) ? 401 : 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
        String code = java.util.UUID.randomUUID().toString();
        JsonObject grant = new JsonObject();
        grant.addProperty("client_id", app.get("client_id").getAsString());
        grant.add("account", account);
        instanceCodes.put(code, grant);
        String to = r.param("redirect_uri");
        return redirect(to + (to.contains("?") ? "&" : "?") + "code=" + enc(code)
                + (r.param("state") != null ? "&state=" + enc(r.param("state")) : ""));
    }

    private Reply instanceToken(Request r) {
        // Unlike Mastodon, which requires grant_type, this endpoint never reads it, so any grant
        // type with a valid code passes. The scope in the answer is always "read write", whatever
        // was asked. A failure answers 400 with "invalid_grant" in errormessage, not in OAuth's
        // "error" field.
        JsonObject grant = instanceCodes.remove(String.valueOf(r.param("code")));
        JsonObject app = instanceApps.get(String.valueOf(r.param("client_id")));
        if (grant == null || app == null || !grant.get("client_id").getAsString().equals(r.param("client_id"))
                || !app.get("client_secret").getAsString().equals(r.param("client_secret"))
                || !app.get("redirect_uri").getAsString().equals(r.param("redirect_uri"))) {
            return error(400, "invalid_grant");
        }
        String token = java.util.UUID.randomUUID().toString();
        instanceTokens.put(token, grant.getAsJsonObject("account"));
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "Bearer");
        o.addProperty("scope", "read write");
        o.addProperty("created_at", System.currentTimeMillis() / 1000);
        return json(o);
    }

    private Reply instanceVerifyCredentials(Request r) {
        String auth = r.headers.getFirst("Authorization");
        // Mastodon answers verify_credentials with the whole account (avatar, url, counts, source
        // and more). Here only id, username, acct and display_name are given, the last taken from
        // the data file's "displayName" key. A bad token gets this server's error body, not
        // Mastodon's {"error": "The access token is invalid"}.
        JsonObject account = auth == null ? null : instanceTokens.get(auth.replaceFirst("^Bearer ", ""));
        if (account == null) {
            return error(401, "The access token is invalid");
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", account.get("id").getAsString());
        o.addProperty("username", account.get("username").getAsString());
        o.addProperty("acct", account.get("username").getAsString());
        o.addProperty("display_name", FlapData.string(account, "displayName"));
        return json(o);
    }

    // ---- User state ----------------------------------------------------------------------------

    private static JsonObject stateJson(User u) {
        JsonObject s = new JsonObject();
        s.addProperty("type", "user");
        s.addProperty("revision", Integer.toString(u.stateRevision));
        s.addProperty("dateModified", u.stateModified);
        s.add("data", u.stateData);
        return s;
    }

    private JsonObject stateReply(User u, JsonObject base) {
        base.addProperty("type", "user");
        try {
            base.addProperty("userid", Long.parseLong(u.uid));
        } catch (NumberFormatException ignored) {
        }
        if (u.stateData != null) {
            base.addProperty("revision", Integer.toString(u.stateRevision));
            base.add("state", stateJson(u));
        }
        return base;
    }

    private Reply getState(Request r) {
        return json(stateReply(requireUser(r), ok()));
    }

    /** Takes the app's state ("data" form field); the revision it was based on must be the current one. */
    private Reply putState(Request r) {
        User u = requireUser(r);
        String body = r.param("data");
        if (body == null) {
            return error(400, "missing data");
        }
        int based = r.intParam("revision", -1);
        if (u.stateData != null && based != u.stateRevision) {
            return json(stateReply(u, fail(1100, "State revision " + based + " is out of date; current is " + u.stateRevision)));
        }
        JsonElement parsed = JsonParser.parseString(body);
        if (!parsed.isJsonObject()) {
            return error(400, "data must be a JSON object");
        }
        u.stateData = parsed.getAsJsonObject();
        u.stateRevision = Math.max(u.stateRevision, 0) + 1;
        u.stateModified = System.currentTimeMillis() / 1000;
        return json(stateReply(u, ok()));
    }

    // ---- Sections and feeds --------------------------------------------------------------------

    /** A section's metadata and all of its items, newest first, as the caller may see them. */
    private static final class Feed {
        final Section section;
        final List<JsonObject> items;

        Feed(Section section, List<JsonObject> items) {
            this.section = section;
            this.items = items;
        }
    }

    private Section profileSection(User u) {
        Section s = new Section(FlapData.makeId(FlapData.PROFILE_PREFIX, u.uid));
        s.feedType = "profile";
        s.title = u.displayName();
        s.description = u.description;
        s.image = u.image;
        s.ownerId = u.uid;
        return s;
    }

    /** A profile feed's sidebar: its metrics (followers, flips, magazines) and the owner's magazines, as FeedUpdater reads them. */
    private JsonObject profileSidebar(String id, Section profile, int flips, User caller) {
        JsonArray magazines = new JsonArray();
        for (Section s : data.sections.values()) {
            if (s.isMagazine() && profile.ownerId.equals(s.ownerId) && visible(s, caller)) {
                JsonObject m = new JsonObject();
                m.addProperty("type", "section");
                m.addProperty("remoteid", s.id);
                m.addProperty("feedType", s.feedType);
                m.addProperty("title", s.title);
                m.addProperty("magazineVisibility", s.visibility);
                m.addProperty("authorDisplayName", profile.title);
                magazines.add(m);
            }
        }
        JsonArray metrics = new JsonArray();
        String[][] counts = {{"follower", "" + sectionMeta(profile, null).get("followers").getAsInt()},
                {"articles", "" + flips}, {"magazineCount", "" + magazines.size()}};
        for (String[] c : counts) {
            JsonObject m = new JsonObject();
            m.addProperty("type", c[0]);
            m.addProperty("raw", Integer.parseInt(c[1]));
            m.addProperty("value", c[1]);
            metrics.add(m);
        }
        JsonObject metricGroup = new JsonObject();
        metricGroup.add("metrics", metrics);
        JsonObject magazineGroup = new JsonObject();
        magazineGroup.addProperty("usageType", "magazines");
        magazineGroup.add("items", magazines);
        JsonArray groups = new JsonArray();
        groups.add(metricGroup);
        groups.add(magazineGroup);
        JsonObject o = new JsonObject();
        o.addProperty("type", "sidebar");
        o.addProperty("sectionID", id);
        o.add("groups", groups);
        return o;
    }

    private Feed feed(String id, User caller) {
        String k = FlapData.key(id);
        if (k.equals(FlapData.HOME_SECTION) || k.equals("flipboard/coverstories")) {
            return new Feed(computed(id, "feed", "For You"), homeItems(caller));
        }
        if (k.startsWith(FlapData.LIKES_SECTION) || k.startsWith("flipboard/curator/likes")) {
            // "flipboard/curator%2Flikes%2F<uid>" is someone's likes; the "auth/" form is the caller's own.
            String whose = k.startsWith("flipboard/curator/likes/") ? k.substring("flipboard/curator/likes/".length())
                    : caller == null ? null : caller.uid;
            List<JsonObject> liked = new ArrayList<>();
            for (Map.Entry<String, Map<String, Long>> e : data.likes.entrySet()) {
                if (whose != null && e.getValue().containsKey(whose) && data.items.containsKey(e.getKey())) {
                    liked.add(0, data.items.get(e.getKey()));
                }
            }
            return new Feed(computed(id, "likes", "Likes"), liked);
        }
        if (k.equals(FlapData.NOTIFICATIONS_SECTION)) {
            List<JsonObject> notes = caller == null ? new ArrayList<>() : new ArrayList<>(caller.notifications);
            if (caller != null) {
                caller.unreadNotifications = 0;
            }
            return new Feed(computed(id, "notifications", "Notifications"), notes);
        }
        if (k.startsWith(FlapData.PROFILE_PREFIX)) {
            User owner = data.users.get(k.substring(FlapData.PROFILE_PREFIX.length()));
            if (owner == null || !owner.isAccount()) {
                return null;
            }
            List<JsonObject> flips = new ArrayList<>();
            for (Section mag : data.sections.values()) {
                if (mag.isMagazine() && visible(mag, caller)) {
                    for (JsonObject item : mag.items) {
                        if (owner.uid.equals(FlapData.string(item, "userid"))) {
                            flips.add(item);
                        }
                    }
                }
            }
            return new Feed(profileSection(owner), newestFirst(flips));
        }
        if (k.startsWith(FlapData.BOARD_PREFIX)) {
            for (User u : data.users.values()) {
                Board b = data.board(u, k);
                if (b != null) {
                    Section s = computed(b.remoteId(), "board", b.title);
                    s.description = b.description;
                    s.extra.addProperty("boardId", b.boardId);
                    List<JsonObject> items = new ArrayList<>();
                    for (String sub : b.sections) {
                        Section src = data.section(sub);
                        if (src != null && !b.exclusions.contains(sub) && visible(src, caller)) {
                            items.addAll(src.items);
                        }
                    }
                    return new Feed(s, newestFirst(items));
                }
            }
            return null;
        }
        if (k.startsWith(STORY_SEARCH_PREFIX)) {
            return storySearch(id, k, caller);
        }
        if (id.startsWith(RESOLVE_URL_PREFIX)) {
            // A web link of the app's site (FlipboardUrlHandler): its path names the section, as
            // "https://flipboard.com/topic/technology" names "flipboard/topic%2Ftechnology".
            String url = URLDecoder.decode(id.substring(RESOLVE_URL_PREFIX.length()), StandardCharsets.UTF_8);
            return feed("flipboard" + URI.create(url).getPath(), caller);
        }
        Section s = data.section(id);
        if (s == null || !visible(s, caller)) {
            return null;
        }
        List<JsonObject> items = new ArrayList<>(s.items);
        if (s.pinnedItem != null) {
            for (JsonObject item : s.items) {
                if (s.pinnedItem.equals(FlapData.string(item, "id"))) {
                    items.remove(item);
                    items.add(0, item);
                }
            }
        }
        return new Feed(s, items);
    }

    private static Section computed(String id, String feedType, String title) {
        Section s = new Section(id);
        s.feedType = feedType;
        s.title = title;
        return s;
    }

    /** Items of every section the caller follows and every flip of the people the caller follows. */
    private List<JsonObject> homeItems(User caller) {
        List<JsonObject> items = new ArrayList<>();
        List<String> toc = caller == null ? new ArrayList<>() : caller.tocIds();
        for (String id : toc) {
            Feed f = FlapData.key(id).equals(FlapData.HOME_SECTION) ? null : feed(id, caller);
            if (f != null) {
                items.addAll(f.items);
            }
        }
        if (caller != null) {
            for (String followed : caller.following) {
                User u = data.users.get(followed);
                Feed f = u == null ? null : feed(FlapData.makeId(FlapData.PROFILE_PREFIX, u.uid), caller);
                if (f != null) {
                    items.addAll(f.items);
                }
            }
        }
        if (toc.isEmpty() && (caller == null || caller.following.isEmpty())) {
            for (Section s : data.sections.values()) {
                if ("topic".equals(s.feedType)) {
                    items.addAll(s.items);
                }
            }
        }
        Map<String, JsonObject> unique = new LinkedHashMap<>();
        for (JsonObject item : newestFirst(items)) {
            unique.putIfAbsent(FlapData.string(item, "id"), item);
        }
        return new ArrayList<>(unique.values());
    }

    private static List<JsonObject> newestFirst(List<JsonObject> items) {
        List<JsonObject> sorted = new ArrayList<>(items);
        sorted.sort(Comparator.comparingLong((JsonObject o) -> o.has("dateCreated") ? o.get("dateCreated").getAsLong() : 0).reversed());
        return sorted;
    }

    private boolean visible(Section s, User caller) {
        if (!s.isMagazine() || !"private".equals(s.visibility)) {
            return true;
        }
        return caller != null && (caller.uid.equals(s.ownerId) || s.contributors.contains(caller.uid));
    }

    /** Drops what the caller has hidden or muted in its state, or whose author it blocked. */
    private boolean hiddenFor(JsonObject item, User caller) {
        if (caller == null) {
            return false;
        }
        String author = FlapData.string(item, "userid");
        if (author != null && caller.blocked.contains(author)) {
            return true;
        }
        JsonObject state = caller.stateData;
        if (state == null) {
            return false;
        }
        String url = FlapData.string(item, "sourceURL");
        for (JsonElement e : FlapData.array(state, "hiddenURLStrings")) {
            if (e.getAsString().equals(url)) {
                return true;
            }
        }
        String domain = FlapData.string(item, "sourceDomain");
        for (JsonElement e : FlapData.array(state, "mutedSourceDomains")) {
            if (e.getAsString().equals(domain)) {
                return true;
            }
        }
        for (JsonElement e : FlapData.array(state, "mutedAuthors")) {
            if (e.isJsonObject() && author != null && author.equals(FlapData.string(e.getAsJsonObject(), "authorID"))) {
                return true;
            }
        }
        return false;
    }

    /** FeedSection, as the app reads it from a section's metadata item. */
    private JsonObject sectionMeta(Section s, Feed feed) {
        JsonObject o = s.extra.deepCopy();
        o.addProperty("remoteid", s.id);
        o.addProperty("feedType", s.feedType);
        o.addProperty("title", s.title);
        if (s.description != null) {
            o.addProperty("description", s.description);
        }
        o.addProperty("service", "flipboard");
        if (s.image != null) {
            o.add("image", FlapData.image(s.image));
        }
        if (feed != null) {
            o.addProperty("itemCount", feed.items.size());
        }
        int followers = 0;
        for (User u : data.users.values()) {
            if (u.tocIds().stream().anyMatch(t -> FlapData.key(t).equals(FlapData.key(s.id)))
                    || ("profile".equals(s.feedType) && u.following.contains(s.ownerId))) {
                followers++;
            }
        }
        o.addProperty("followers", followers);
        if (s.ownerId != null) {
            User owner = data.users.get(s.ownerId);
            o.addProperty("userid", s.ownerId);
            if (owner != null) {
                o.add("author", author(owner));
                o.addProperty("authorDisplayName", owner.displayName());
                o.addProperty("authorUsername", owner.username);
            }
        }
        if (s.isMagazine()) {
            o.addProperty("magazineTarget", s.magazineTarget);
            o.addProperty("magazineVisibility", s.visibility);
            o.addProperty("private", "private".equals(s.visibility));
            o.addProperty("magazineContributorsCanInviteOthers", s.contributorsCanInvite);
            // The people who may flip into it besides its owner, as the contributors list shows them.
            JsonArray contributors = new JsonArray();
            s.contributors.forEach(uid -> contributors.add(commentary("contributor", data.user(uid), 0)));
            o.add("contributors", contributors);
        }
        return o;
    }

    private JsonObject author(User u) {
        JsonObject a = new JsonObject();
        a.addProperty("userid", u.uid);
        a.addProperty("authorDisplayName", u.displayName());
        a.addProperty("authorUsername", u.username);
        if (u.image != null) {
            a.add("authorImage", FlapData.image(u.image));
        }
        return a;
    }

    /**
     * Streams, for each requested section, a "metadata" item carrying the FeedSection (first page only), one
     * page of items, and a closing item with EOS set and the next pageKey (absent on the last page).
     * An unknown or hidden section gets only the closing item, with noItemStatus 404; when no requested
     * section is known, the whole request gets status 404.
     */
    private Reply updateFeed(Request r) {
        List<String> ids = r.list("sections");
        if (ids.isEmpty()) {
            return error(400, "missing sections");
        }
        User caller = r.uid == null ? null : data.user(r.uid);
        int limit = Math.max(1, r.intParam("limit", DEFAULT_PAGE_SIZE));
        int offset = Math.max(0, r.intParam("pageKey", 0));
        JsonObject asked = new JsonObject();
        asked.addProperty("sections", String.join(",", ids));
        asked.addProperty("limit", r.param("limit"));
        data.feedRequests.add(asked);
        List<JsonObject> out = new ArrayList<>();
        int found = 0;
        for (String id : ids) {
            Feed f = feed(id, caller);
            found += f == null ? 0 : 1;
            JsonObject end = new JsonObject();
            end.addProperty("EOS", true);
            end.addProperty("sectionID", id);
            JsonObject invite = inviteItem(id, caller);
            if (invite != null) {
                out.add(invite);
                found++;
            }
            if (f == null) {
                end.addProperty("noItemStatus", 404);
                end.addProperty("noItemsText", "This section is not available.");
                end.addProperty("neverLoadMore", true);
                out.add(end);
                continue;
            }
            List<JsonObject> visibleItems = new ArrayList<>();
            for (JsonObject item : f.items) {
                if (!hiddenFor(item, caller) && !lessWanted(item, id, caller)) {
                    visibleItems.add(item);
                }
            }
            if (offset == 0) {
                JsonObject meta = new JsonObject();
                meta.addProperty("type", "metadata");
                meta.addProperty("sectionID", id);
                meta.add("section", sectionMeta(f.section, new Feed(f.section, visibleItems)));
                addGroupMeta(meta.getAsJsonObject("section"), f.section, caller);
                if ("profile".equals(f.section.feedType)) {
                    // The profile's header reads the owner's username, bio and picture from it.
                    meta.getAsJsonObject("section").add("profileSectionLink", userLink(data.users.get(f.section.ownerId), caller));
                }
                out.add(meta);
            }
            if (offset == 0 && "profile".equals(f.section.feedType)) {
                out.add(profileSidebar(id, f.section, visibleItems.size(), caller));
            }
            int to = Math.min(visibleItems.size(), offset + limit);
            for (int i = offset; i < to; i++) {
                out.add(itemFor(visibleItems.get(i), id, caller));
            }
            if (to < visibleItems.size()) {
                end.addProperty("pageKey", Integer.toString(to));
            } else {
                end.addProperty("neverLoadMore", true);
            }
            out.add(end);
        }
        if (found == 0) {
            // None of the asked sections exists (or may be seen by this caller): the request fails.
            return error(404, "No such section: " + String.join(",", ids));
        }
        if (r.flag("nostream")) {
            JsonObject o = ok();
            JsonArray stream = new JsonArray();
            out.forEach(stream::add);
            o.add("stream", stream);
            return json(o);
        }
        return stream(out);
    }

    /** A copy of an item with what this caller has done to it. */
    private JsonObject itemFor(JsonObject item, String sectionId, User caller) {
        JsonObject o = item.deepCopy();
        o.addProperty("sectionID", sectionId);
        String id = FlapData.string(item, "id");
        if (caller != null && id != null) {
            o.addProperty("isRead", caller.read.contains(id));
            o.addProperty("isBookmarked", caller.bookmarks.contains(id));
        }
        return o;
    }

    private Reply markRead(Request r) {
        User u = requireUser(r);
        boolean read = !r.path.startsWith("v1/social/unread");
        for (String oid : r.list("oid")) {
            if (read) {
                u.read.add(oid);
            } else {
                u.read.remove(oid);
            }
        }
        return json(ok());
    }

    private Reply unreadCount(Request r) {
        User u = requireUser(r);
        JsonObject o = ok();
        JsonObject counts = new JsonObject();
        counts.addProperty(r.param("service") == null ? "flipboard" : r.param("service"), u.unreadNotifications);
        o.add("unreadcounts", counts);
        return json(o);
    }

    // ---- Search --------------------------------------------------------------------------------

    // Story search: the search screen's articles tab loads the feed "search/<query, URL-encoded>"
    // (SearchResultsView.storySectionIdFor) through updateFeed.
    private static final String STORY_SEARCH_PREFIX = "search/";
    private static final String RESOLVE_URL_PREFIX = "resolve/flipboard/url/";

    /** The items of the sections the caller may see whose title or text holds the query, newest first, each article once. */
    private Feed storySearch(String id, String k, User caller) {
        String q = URLDecoder.decode(k.substring(STORY_SEARCH_PREFIX.length()), StandardCharsets.UTF_8).trim();
        List<JsonObject> found = new ArrayList<>();
        for (Section s : data.sections.values()) {
            if (!q.isEmpty() && visible(s, caller)) {
                for (JsonObject item : s.items) {
                    if (FlapData.matches(FlapData.string(item, "title"), q) || FlapData.matches(FlapData.string(item, "excerptText"), q)
                            || FlapData.matches(FlapData.string(item, "text"), q)) {
                        found.add(item);
                    }
                }
            }
        }
        Map<String, JsonObject> unique = new LinkedHashMap<>();
        for (JsonObject item : newestFirst(found)) {
            String url = FlapData.string(item, "sourceURL");
            unique.putIfAbsent(url != null ? url : FlapData.string(item, "id"), item);
        }
        return new Feed(computed(id, "search", q), new ArrayList<>(unique.values()));
    }

    private static final String[][] CATEGORIES = {{"topic", "Topics"}, {"magazine", "Magazines"}, {"profile", "Profiles"}};
    /** The passion search (BoardCreator) asks for see_more=vertical: the topics, as that one category. */
    private static final String[][] VERTICAL = {{"vertical", "Topics"}};

    private List<JsonObject> searchCategory(String category, String title, String q, User caller) {
        List<JsonObject> results = new ArrayList<>();
        String feedType = category.equals("vertical") ? "topic" : category;
        if (category.equals("profile")) {
            for (User u : data.users.values()) {
                if (u.isAccount() && (FlapData.matches(u.name, q) || FlapData.matches(u.username, q))) {
                    JsonObject o = searchItem(category, title, profileSection(u));
                    o.addProperty("userid", u.uid);
                    o.addProperty("username", u.username);
                    results.add(o);
                }
            }
            return results;
        }
        for (Section s : data.sections.values()) {
            if (feedType.equals(s.feedType) && visible(s, caller) && (FlapData.matches(s.title, q) || FlapData.matches(s.description, q))) {
                JsonObject o = searchItem(category, title, s);
                User owner = s.ownerId == null ? null : data.users.get(s.ownerId);
                if (owner != null) {
                    o.addProperty("magazineAuthor", owner.displayName());
                    o.addProperty("userid", owner.uid);
                }
                results.add(o);
            }
        }
        return results;
    }

    private JsonObject searchItem(String category, String categoryTitle, Section s) {
        JsonObject o = new JsonObject();
        o.addProperty("service", "flipboard");
        o.addProperty("title", s.title);
        o.addProperty("description", s.description);
        o.addProperty("category", category);
        o.addProperty("categoryTitle", categoryTitle);
        o.addProperty("categoryList", category);
        o.addProperty("feedType", s.feedType);
        o.addProperty("remoteid", s.id);
        o.addProperty("imageURL", s.image);
        int followers = sectionMeta(s, null).get("followers").getAsInt();
        o.addProperty("metricsDisplay", followers + (followers == 1 ? " follower" : " followers"));
        return o;
    }

    /**
     * With nostream: a SearchResultStream of categories ("see_more" asks for all of one category,
     * "aggregate_result_count" caps each). With categories but no nostream: one streamed object per
     * category. With neither: the streamed SearchResultItems themselves.
     */
    private Reply search(Request r) {
        String q = r.param("q");
        if (q == null) {
            return error(400, "missing q");
        }
        User caller = r.uid == null ? null : data.user(r.uid);
        String only = r.param("see_more") != null ? r.param("see_more") : r.param("type");
        int cap = only != null ? Integer.MAX_VALUE : r.intParam("aggregate_result_count", 5);
        List<JsonObject> categories = new ArrayList<>();
        List<JsonObject> flat = new ArrayList<>();
        for (String[] c : "vertical".equals(only) ? VERTICAL : CATEGORIES) {
            if (only != null && !only.equals(c[0])) {
                continue;
            }
            List<JsonObject> found = searchCategory(c[0], c[1], q, caller);
            JsonObject cat = new JsonObject();
            cat.addProperty("type", "category");
            cat.addProperty("category", c[0]);
            cat.addProperty("categoryTitle", c[1]);
            cat.addProperty("moreResult", found.size() > cap);
            JsonArray items = new JsonArray();
            found.stream().limit(cap).forEach(items::add);
            cat.add("searchResultItems", items);
            categories.add(cat);
            flat.addAll(found);
        }
        if (r.flag("nostream")) {
            JsonObject o = ok();
            JsonArray stream = new JsonArray();
            categories.forEach(stream::add);
            o.add("stream", stream);
            return json(o);
        }
        return stream(r.param("categories") != null ? categories : flat);
    }

    // ---- Likes, comments, shares ---------------------------------------------------------------

    private void notifyAuthor(String itemId, User actor, String type) {
        JsonObject item = data.items.get(itemId);
        String authorId = item == null ? null : FlapData.string(item, "userid");
        if (authorId != null && data.users.containsKey(authorId)) {
            data.notify(data.users.get(authorId), actor.uid, type, null, itemId, 0);
        }
    }

    private Reply like(Request r) {
        User u = requireUser(r);
        String oid = r.param("oid");
        if (oid == null) {
            return error(400, "missing oid");
        }
        Map<String, Long> likers = data.likes.computeIfAbsent(oid, k -> new LinkedHashMap<>());
        if (r.path.startsWith("v1/social/unlike")) {
            likers.remove(u.uid);
        } else if (likers.putIfAbsent(u.uid, System.currentTimeMillis() / 1000) == null) {
            notifyAuthor(oid, u, "like");
        }
        return json(ok());
    }

    private JsonObject commentary(String type, User u, long created) {
        JsonObject c = new JsonObject();
        c.addProperty("type", type);
        c.addProperty("service", "flipboard");
        c.addProperty("userid", u.uid);
        c.addProperty("authorUsername", u.username);
        c.addProperty("authorDisplayName", u.displayName());
        if (u.image != null) {
            c.add("authorImage", FlapData.image(u.image));
        }
        c.addProperty("dateCreated", created);
        JsonObject link = new JsonObject();
        link.addProperty("type", "profile");
        link.addProperty("linkType", "author");
        link.addProperty("feedType", "profile");
        link.addProperty("service", "flipboard");
        link.addProperty("remoteid", FlapData.makeId(FlapData.PROFILE_PREFIX, u.uid));
        link.addProperty("userID", u.uid);
        link.addProperty("title", u.displayName());
        link.addProperty("username", u.username);
        JsonArray links = new JsonArray();
        links.add(link);
        c.add("sectionLinks", links);
        return c;
    }

    private JsonObject commentJson(Comment c, User caller, int[] count) {
        JsonObject o = commentary("comment", data.user(c.uid), c.created);
        o.addProperty("id", c.id);
        o.addProperty("text", c.text);
        count[0]++;
        JsonArray replies = new JsonArray();
        for (Comment reply : data.comments.values()) {
            if (c.id.equals(reply.parentId) && (caller == null || !caller.blocked.contains(reply.uid))) {
                replies.add(commentJson(reply, caller, count));
            }
        }
        o.add("referredByItems", replies);
        return o;
    }

    /** The CommentaryResult item for one object: its likes, comments (replies nested) and flips. */
    private JsonObject activityItem(String oid, User caller, boolean commentsOnly) {
        JsonArray commentary = new JsonArray();
        Map<String, Long> likers = data.likes.getOrDefault(oid, Collections.emptyMap());
        List<String> sharers = data.shares.getOrDefault(oid, Collections.emptyList());
        if (!commentsOnly) {
            for (Map.Entry<String, Long> liker : likers.entrySet()) {
                commentary.add(commentary("like", data.user(liker.getKey()), liker.getValue()));
            }
            for (String sharer : sharers) {
                commentary.add(commentary("share", data.user(sharer), 0));
            }
        }
        int[] count = {0};
        for (Comment c : data.comments.values()) {
            if (oid.equals(c.itemId) && c.parentId == null && (caller == null || !caller.blocked.contains(c.uid))) {
                commentary.add(commentJson(c, caller, count));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", oid);
        o.addProperty("likeCount", likers.size());
        o.addProperty("commentCount", count[0]);
        o.addProperty("shareCount", sharers.size());
        o.addProperty("ttl", 60);
        o.add("commentary", commentary);
        return o;
    }

    private Reply activity(Request r) {
        User caller = r.uid == null ? null : data.user(r.uid);
        JsonObject o = ok();
        JsonArray items = new JsonArray();
        for (String oid : new LinkedHashSet<>(r.list("oid"))) {
            items.add(activityItem(oid, caller, r.path.startsWith("v1/social/comments")));
        }
        // The likes route answers with the likes alone (the commentary screen lists each as a like).
        if (r.path.startsWith("v1/social/likes")) {
            for (JsonElement item : items) {
                JsonArray likes = new JsonArray();
                for (JsonElement c : item.getAsJsonObject().getAsJsonArray("commentary")) {
                    if ("like".equals(c.getAsJsonObject().get("type").getAsString())) {
                        likes.add(c);
                    }
                }
                item.getAsJsonObject().add("commentary", likes);
            }
        }
        o.add("items", items);
        return json(o);
    }

    private Reply oneComment(Request r) {
        Comment c = data.comments.get(r.param("commentid"));
        if (c == null) {
            return error(404, "No such comment");
        }
        JsonObject item = new JsonObject();
        item.addProperty("id", c.id);
        JsonArray commentary = new JsonArray();
        commentary.add(commentJson(c, null, new int[1]));
        item.add("commentary", commentary);
        JsonObject o = ok();
        JsonArray items = new JsonArray();
        items.add(item);
        o.add("items", items);
        return json(o);
    }

    /** Posts a comment on an item ("oid"), or a reply to one of its comments ("replyTo"). */
    private Reply reply(Request r) {
        User u = requireUser(r);
        String oid = r.param("oid");
        String text = r.param("text");
        if (oid == null || text == null || text.isBlank()) {
            return json(fail(400, "A comment needs an item and some text."));
        }
        String parent = r.param("parentCommentId") != null ? r.param("parentCommentId") : r.param("replyTo");
        if (parent != null && !data.comments.containsKey(parent)) {
            return json(fail(404, "The comment you replied to is gone."));
        }
        Comment c = new Comment(data.newId("comment"), oid, parent, u.uid, text, System.currentTimeMillis() / 1000);
        data.comments.put(c.id, c);
        notifyAuthor(oid, u, "comment");
        if (parent != null) {
            data.notify(data.users.get(data.comments.get(parent).uid), u.uid, "comment", u.displayName() + " replied to your comment", oid, 0);
        }
        JsonObject o = ok();
        o.addProperty("id", c.id);
        o.addProperty("action", "reply");
        return json(o);
    }

    private Reply deleteComment(Request r) {
        User u = requireUser(r);
        Comment c = data.comments.get(r.param("commentid"));
        if (c == null) {
            return json(fail(404, "No such comment"));
        }
        JsonObject item = data.items.get(c.itemId);
        boolean itemAuthor = item != null && u.uid.equals(FlapData.string(item, "userid"));
        if (!u.uid.equals(c.uid) && !itemAuthor) {
            return json(fail(403, "Only the author can delete this comment."));
        }
        List<String> gone = new ArrayList<>();
        gone.add(c.id);
        for (int i = 0; i < gone.size(); i++) {
            for (Comment child : data.comments.values()) {
                if (gone.get(i).equals(child.parentId)) {
                    gone.add(child.id);
                }
            }
        }
        gone.forEach(data.comments::remove);
        return json(ok());
    }

    private Reply bookmark(Request r) {
        User u = requireUser(r);
        String oid = r.param("oid");
        if ("DELETE".equals(r.method)) {
            u.bookmarks.remove(oid);
        } else if (oid != null) {
            u.bookmarks.add(oid);
        }
        return json(ok());
    }

    private Reply flag(Request r) {
        User u = requireUser(r);
        JsonObject f = new JsonObject();
        f.addProperty("by", u.uid);
        for (String name : new String[]{"oid", "section", "url", "type", "commentid", "fuid"}) {
            f.addProperty(name, r.param(name));
        }
        data.flags.add(f);
        if (r.param("oid") != null && data.items.containsKey(r.param("oid"))) {
            u.read.add(r.param("oid"));
        }
        return json(ok());
    }

    // ---- Follows and blocks --------------------------------------------------------------------

    private Reply follow(Request r) {
        User u = requireUser(r);
        boolean follow = r.path.startsWith("v1/social/follow");
        for (String id : r.list("serviceUserid")) {
            User other = data.users.get(id);
            if (other == null || !other.isAccount() || other == u) {
                continue;
            }
            if (follow && u.following.add(id)) {
                data.notify(other, u.uid, "follow", null, null, 0);
            } else if (!follow) {
                u.following.remove(id);
            }
        }
        return json(ok());
    }

    /** A user as the FeedSectionLink the app reads in UserListResult.items. */
    private JsonObject userLink(User u, User caller) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "profile");
        o.addProperty("feedType", "profile");
        o.addProperty("service", "flipboard");
        o.addProperty("remoteid", FlapData.makeId(FlapData.PROFILE_PREFIX, u.uid));
        o.addProperty("userID", u.uid);
        o.addProperty("username", u.username);
        o.addProperty("authorUsername", u.username);
        o.addProperty("title", u.displayName());
        o.addProperty("authorDisplayName", u.displayName());
        o.addProperty("description", u.description);
        if (u.image != null) {
            o.addProperty("imageURL", u.image);
            o.add("image", FlapData.image(u.image));
        }
        o.addProperty("isFollowingAuthor", caller != null && caller.following.contains(u.uid));
        return o;
    }

    /** One page of users as a UserListResult: {items, pageKey}; pageKey is absent on the last page. */
    private Reply userList(Request r, List<User> users) {
        User caller = r.uid == null ? null : data.user(r.uid);
        int offset = Math.max(0, r.intParam("pageKey", 0));
        int to = Math.min(users.size(), offset + DEFAULT_PAGE_SIZE);
        JsonObject o = ok();
        JsonArray items = new JsonArray();
        for (int i = offset; i < to; i++) {
            items.add(userLink(users.get(i), caller));
        }
        o.add("items", items);
        if (to < users.size()) {
            o.addProperty("pageKey", Integer.toString(to));
        }
        return json(o);
    }

    private Reply followers(Request r) {
        String of = r.param("serviceUserid") != null ? r.param("serviceUserid") : r.uid;
        List<User> out = new ArrayList<>();
        for (User u : data.users.values()) {
            if (u.following.contains(of)) {
                out.add(u);
            }
        }
        return userList(r, out);
    }

    /** Accounts the caller doesn't follow or block yet, most followed first. */
    private Reply suggestedFollows(Request r) {
        User caller = requireUser(r);
        List<User> out = new ArrayList<>();
        for (User u : data.users.values()) {
            if (u.isAccount() && u != caller && !caller.following.contains(u.uid) && !caller.blocked.contains(u.uid)) {
                out.add(u);
            }
        }
        out.sort(Comparator.comparingLong((User u) -> data.users.values().stream().filter(f -> f.following.contains(u.uid)).count()).reversed());
        return userList(r, out);
    }

    private Reply block(Request r) {
        User u = requireUser(r);
        boolean block = r.path.startsWith("v1/social/block");
        for (String id : r.list("serviceUserid")) {
            if (block && !id.equals(u.uid)) {
                u.blocked.add(id);
                u.following.remove(id);
            } else {
                u.blocked.remove(id);
            }
        }
        return json(ok());
    }

    private Reply blocks(Request r) {
        User u = requireUser(r);
        List<User> out = new ArrayList<>();
        // The blocks are of this server's own users; another service ("activity") has none here.
        for (String id : "activity".equals(r.param("service")) ? Set.<String>of() : u.blocked) {
            out.add(data.user(id));
        }
        return userList(r, out);
    }

    // ---- Flips and magazines -------------------------------------------------------------------

    private boolean canFlipInto(Section mag, User u) {
        return u.uid.equals(mag.ownerId) || mag.contributors.contains(u.uid);
    }

    /** Flips an item ("oid") or a link ("url") with an optional caption ("text") into a magazine ("target"). */
    private Reply flip(Request r) {
        User u = requireUser(r);
        Section mag = data.magazineByTarget(r.param("target"));
        if (mag == null) {
            return json(fail(404, "No such magazine."));
        }
        if (!canFlipInto(mag, u)) {
            return json(fail(403, "You can't flip into this magazine."));
        }
        String oid = r.param("oid");
        JsonObject original = oid == null ? null : data.items.get(oid);
        String url = r.param("url");
        String text = r.param("text");
        if (original == null && (url == null || url.isBlank()) && (text == null || text.isBlank())) {
            return json(fail(400, "Nothing to flip."));
        }
        JsonObject item;
        if (original != null) {
            item = original.deepCopy();
            item.remove("sectionID");
            data.shares.computeIfAbsent(oid, k -> new ArrayList<>()).add(u.uid);
            notifyAuthor(oid, u, "flip");
        } else if (url == null || url.isBlank()) {
            // A post of text alone: the text is the item, not a caption.
            item = new JsonObject();
            item.addProperty("type", "status");
            item.addProperty("text", text);
            item.addProperty("plainText", text);
            text = null;
        } else {
            item = new JsonObject();
            item.addProperty("type", "post");
            item.addProperty("sourceURL", url);
            item.addProperty("title", url);
            item.addProperty("sourceDomain", URI.create(url).getHost());
            if (url.startsWith(baseUrl + "/images/") && uploads.get(url.substring((baseUrl + "/images/").length())) != null) {
                // An image the user uploaded is flipped as a picture.
                item.addProperty("type", "image");
                item.add("image", FlapData.image(url));
            }
        }
        String id = data.newId("flip");
        item.addProperty("id", id);
        item.addProperty("service", "flipboard");
        item.addProperty("userid", u.uid);
        item.addProperty("authorDisplayName", u.displayName());
        item.addProperty("authorUsername", u.username);
        item.addProperty("dateCreated", System.currentTimeMillis() / 1000);
        item.addProperty("magazineTarget", mag.magazineTarget);
        if (text != null && !text.isBlank()) {
            item.addProperty("caption", text);
        }
        mag.items.add(0, item);
        data.items.put(id, item);
        data.itemSection.put(id, mag.id);
        if (!u.uid.equals(mag.ownerId)) {
            data.notify(data.users.get(mag.ownerId), u.uid, "flip", null, id, 0);
        }
        JsonObject o = ok();
        o.addProperty("result", id);
        return json(o);
    }

    /**
     * A link's article for the flip screen (FlipusResult): the fields of an item the server holds whose
     * sourceURL is the link; flusResult.isOk is false for a link it doesn't know.
     */
    private Reply urlMetadata(Request r) {
        String url = r.param("url");
        if (url == null) {
            return error(400, "missing url");
        }
        JsonObject found = null;
        for (JsonObject item : data.items.values()) {
            if (found == null && url.equals(FlapData.string(item, "sourceURL"))) {
                found = item;
            }
        }
        JsonObject flus = new JsonObject();
        flus.addProperty("key", url);
        flus.addProperty("isOk", found != null);
        JsonObject byUrl = new JsonObject();
        if (found != null) {
            JsonObject article = new JsonObject();
            article.addProperty("title", FlapData.string(found, "title"));
            article.addProperty("description", FlapData.string(found, "excerptText"));
            article.addProperty("author", FlapData.string(found, "authorDisplayName"));
            article.addProperty("publisherName", FlapData.string(found, "sourceDomain"));
            article.addProperty("articleUrl", url);
            if (found.has("dateCreated")) {
                JsonObject date = new JsonObject();
                date.addProperty("millis", found.get("dateCreated").getAsLong() * 1000);
                article.add("date", date);
            }
            if (found.has("image") && found.get("image").isJsonObject()) {
                JsonObject ref = new JsonObject();
                ref.addProperty("url", FlapData.string(found.getAsJsonObject("image"), "mediumURL"));
                JsonObject entry = new JsonObject();
                entry.add("image", ref);
                JsonArray images = new JsonArray();
                images.add(entry);
                article.add("images", images);
            }
            byUrl.add(url, article);
        }
        JsonObject o = ok();
        o.add("flusResult", flus);
        o.add("data", byUrl);
        return json(o);
    }

    /** Images uploaded for flips, by name under images/ (null while only reserved). */
    private final Map<String, Reply> uploads = new HashMap<>();

    /** Reserves the address ("result") that the next uploaded image will have. */
    private Reply reserveUrl(Request r) {
        requireUser(r);
        String name = data.newId("upload");
        uploads.put(name, null);
        JsonObject o = ok();
        o.addProperty("result", baseUrl + "/images/" + name);
        return json(o);
    }

    /**
     * Stores the image in the body at an address that reserveURL gave ("url"), or with no "url" (an avatar) at a new
     * one; the result is that address.
     */
    private Reply uploadImage(Request r) {
        requireUser(r);
        String prefix = baseUrl + "/images/";
        String url = r.param("url") != null ? r.param("url") : prefix + data.newId("upload") + ".jpg";
        String name = url.startsWith(prefix) ? url.substring(prefix.length()) : null;
        if (r.param("url") == null) {
            uploads.put(name, null);
        }
        if (name == null || !uploads.containsKey(name)) {
            return json(fail(400, "Not an address this server reserved."));
        }
        if (r.bodyBytes.length == 0) {
            return json(fail(400, "No image."));
        }
        String type = r.headers.getFirst("Content-Type");
        uploads.put(name, new Reply(200, type != null ? type : "application/octet-stream", r.bodyBytes));
        JsonObject o = ok();
        o.addProperty("result", url);
        return json(o);
    }

    private Reply removeFlip(Request r) {
        User u = requireUser(r);
        Section mag = data.magazineByTarget(r.param("target"));
        if (mag == null || !canFlipInto(mag, u)) {
            return json(fail(403, "You can't change this magazine."));
        }
        String oid = r.param("oid");
        boolean removed = mag.items.removeIf(item -> oid != null && oid.equals(FlapData.string(item, "id")));
        return json(removed ? ok() : fail(404, "No such item in this magazine."));
    }

    private JsonObject magazineJson(Section s) {
        JsonObject o = new JsonObject();
        o.addProperty("title", s.title);
        o.addProperty("description", s.description);
        o.addProperty("feedType", "magazine");
        o.addProperty("remoteid", s.id);
        o.addProperty("magazineTarget", s.magazineTarget);
        o.addProperty("magazineVisibility", s.visibility);
        o.addProperty("magazineContributorsCanInviteOthers", s.contributorsCanInvite);
        o.addProperty("service", "flipboard");
        o.addProperty("magazineDateCreated", s.created);
        String image = s.image;
        for (JsonObject item : s.items) {
            if (image == null || FlapData.string(item, "id").equals(s.coverItem)) {
                String itemImage = item.has("image") && item.get("image").isJsonObject()
                        ? FlapData.string(item.getAsJsonObject("image"), "mediumURL") : FlapData.string(item, "imageURL");
                image = itemImage != null ? itemImage : image;
            }
        }
        if (image != null) {
            o.addProperty("imageURL", image);
            o.add("image", FlapData.image(image));
        }
        User owner = s.ownerId == null ? null : data.users.get(s.ownerId);
        if (owner != null) {
            o.add("author", author(owner));
        }
        return o;
    }

    private JsonArray magazineList(User owner, User caller) {
        JsonArray list = new JsonArray();
        for (String id : owner.magazines) {
            Section s = data.section(id);
            if (s != null && visible(s, caller)) {
                list.add(magazineJson(s));
            }
        }
        return list;
    }

    private Reply magazines(Request r) {
        User caller = r.uid == null ? null : data.user(r.uid);
        String ownerId = r.param("ownerid") != null ? r.param("ownerid") : r.uid;
        User owner = ownerId == null ? null : data.users.get(ownerId);
        JsonObject o = ok();
        o.add("magazines", owner == null ? new JsonArray() : magazineList(owner, caller));
        return json(o);
    }

    private Reply contributorMagazines(Request r) {
        String contributor = r.param("contributorid") != null ? r.param("contributorid") : r.uid;
        JsonArray list = new JsonArray();
        for (Section s : data.sections.values()) {
            if (s.isMagazine() && s.contributors.contains(contributor)) {
                list.add(magazineJson(s));
            }
        }
        JsonObject o = ok();
        o.add("magazines", list);
        return json(o);
    }

    private Reply createMagazine(Request r) {
        User u = requireUser(r);
        String title = r.param("title");
        if (title == null || title.isBlank()) {
            return json(fail(400, "A magazine needs a title."));
        }
        if (title.length() > 140) {
            return json(fail(400, "That title is too long."));
        }
        String target = data.newId("mag");
        Section s = new Section(FlapData.makeId(FlapData.MAGAZINE_PREFIX, target));
        s.feedType = "magazine";
        s.title = title;
        s.description = r.param("description");
        s.visibility = "private".equals(r.param("magazineVisibility")) ? "private" : "public";
        s.magazineTarget = target;
        s.ownerId = u.uid;
        s.created = System.currentTimeMillis() / 1000;
        data.sections.put(FlapData.key(s.id), s);
        u.magazines.add(s.id);
        JsonObject o = ok();
        o.add("magazine", magazineJson(s));
        return json(o);
    }

    private Section ownMagazine(Request r, User u) {
        Section s = data.magazineByTarget(r.param("target"));
        return s != null && u.uid.equals(s.ownerId) ? s : null;
    }

    /** Applies each "key" with the "value" at the same position. */
    private Reply editMagazine(Request r) {
        User u = requireUser(r);
        Section s = ownMagazine(r, u);
        if (s == null) {
            return json(fail(403, "You can't edit this magazine."));
        }
        List<String> keys = r.params.getOrDefault("key", Collections.emptyList());
        List<String> values = r.params.getOrDefault("value", Collections.emptyList());
        for (int i = 0; i < keys.size(); i++) {
            String value = i < values.size() ? values.get(i) : null;
            switch (keys.get(i)) {
                case "title": if (value != null && !value.isBlank()) s.title = value; break;
                case "description": s.description = value; break;
                case "magazineVisibility": s.visibility = "private".equals(value) ? "private" : "public"; break;
                case "magazineContributorsCanInviteOthers": s.contributorsCanInvite = "true".equals(value); break;
                case "coverItemId": s.coverItem = value == null || value.isEmpty() ? null : value; break;
                case "imageURL": s.image = value == null || value.isEmpty() ? null : value; break;
                case "magazinePinnedItem": s.pinnedItem = value == null || value.isEmpty() ? null : value; break;
                default: return json(fail(400, "Unknown magazine key " + keys.get(i)));
            }
        }
        return json(ok());
    }

    private Reply destroyMagazine(Request r) {
        User u = requireUser(r);
        Section s = ownMagazine(r, u);
        if (s == null) {
            return json(fail(403, "You can't delete this magazine."));
        }
        data.sections.remove(FlapData.key(s.id));
        u.magazines.remove(s.id);
        return json(ok());
    }

    private Reply moveMagazine(Request r) {
        User u = requireUser(r);
        Section move = data.magazineByTarget(r.param("moveId"));
        Section anchor = data.magazineByTarget(r.param("anchorId"));
        if (move == null || !u.magazines.contains(move.id) || (anchor != null && !u.magazines.contains(anchor.id))) {
            return json(fail(404, "No such magazine."));
        }
        u.magazines.remove(move.id);
        u.magazines.add(anchor == null ? 0 : u.magazines.indexOf(anchor.id) + 1, move.id);
        return json(ok());
    }

    private Reply removeContributor(Request r) {
        User u = requireUser(r);
        Section s = ownMagazine(r, u);
        if (s == null || !s.contributors.remove(r.param("contributorid"))) {
            return json(fail(404, "No such contributor."));
        }
        return json(ok());
    }

    private Reply shortenSection(Request r) {
        String sectionId = r.param("sectionid");
        if (sectionId == null) {
            return json(fail(400, "missing sectionid"));
        }
        String code = Integer.toString(data.shortLinks.size() + 1);
        data.shortLinks.put(code, sectionId);
        String link = SHORT_LINK_PREFIX + code;
        noteInvite(r, code, sectionId);
        JsonObject o = ok();
        o.addProperty("result", link);
        JsonObject meta = new JsonObject();
        meta.addProperty("permalink", link);
        meta.addProperty("type", "shortenSection");
        meta.addProperty("sectionUrl", link);
        o.add("meta", meta);
        return json(o);
    }

    /** A short link ("url" in the meta) to a web page ("url"); lengthenURL gives the page back. */
    private Reply shortenUrl(Request r) {
        String url = r.param("url");
        if (url == null || url.isBlank()) {
            return json(fail(400, "missing url"));
        }
        String code = Integer.toString(data.shortLinks.size() + 1);
        data.shortLinks.put(code, url);
        String link = SHORT_LINK_PREFIX + code;
        JsonObject o = ok();
        o.addProperty("result", link);
        JsonObject meta = new JsonObject();
        meta.addProperty("type", "shortenURL");
        meta.addProperty("url", link);
        o.add("meta", meta);
        return json(o);
    }

    private Reply lengthenUrl(Request r) {
        String url = r.param("url");
        String prefix = SHORT_LINK_PREFIX;
        String sectionId = url != null && url.startsWith(prefix) ? data.shortLinks.get(url.substring(prefix.length())) : null;
        if (sectionId == null) {
            return json(fail(404, "Not a link this server made."));
        }
        JsonObject o = ok();
        JsonObject result = new JsonObject();
        result.addProperty("url", url);
        result.addProperty("type", "section");
        // A shortened web page (shortenURL) lengthens to the page itself.
        result.addProperty("link", sectionId.startsWith("http") ? sectionId : sectionLink(url.substring(prefix.length()), sectionId, r));
        o.add("result", result);
        return json(o);
    }

    // ---- Boards and home carousel favorites ----------------------------------------------------

    private JsonObject topicInfo(String sectionId) {
        Section s = data.section(sectionId);
        JsonObject t = new JsonObject();
        t.addProperty("remoteid", sectionId);
        t.addProperty("title", s != null ? s.title : sectionId);
        t.addProperty("feedType", s != null ? s.feedType : "topic");
        return t;
    }

    /** A board as the TocSection the app reads in BoardsResponse.results. */
    private JsonObject boardJson(Board b) {
        JsonObject o = new JsonObject();
        o.addProperty("remoteid", b.remoteId());
        o.addProperty("boardId", b.boardId);
        o.addProperty("feedType", "board");
        o.addProperty("service", "flipboard");
        o.addProperty("title", b.title);
        o.addProperty("description", b.description);
        o.addProperty("version", b.version);
        JsonArray subs = new JsonArray();
        b.sections.forEach(id -> subs.add(topicInfo(id)));
        o.add("subsections", subs);
        JsonArray excluded = new JsonArray();
        b.exclusions.forEach(id -> excluded.add(topicInfo(id)));
        o.add("excludedSubsections", excluded);
        if (b.rootTopic != null) {
            o.add("rootTopic", topicInfo(b.rootTopic));
        }
        if (b.filter != null && !b.filter.isJsonNull()) {
            o.add("filter", b.filter);
        }
        return o;
    }

    private Reply boardsReply(List<Board> boards) {
        JsonObject o = ok();
        JsonArray results = new JsonArray();
        boards.forEach(b -> results.add(boardJson(b)));
        o.add("results", results);
        return json(o);
    }

    private Reply boards(Request r) {
        User u = requireUser(r);
        List<String> wanted = r.list("boardIds");
        List<Board> out = new ArrayList<>();
        for (Board b : u.boards) {
            if (wanted.isEmpty() || wanted.contains(b.boardId)) {
                out.add(b);
            }
        }
        return boardsReply(out);
    }

    private Reply createBoard(Request r) {
        User u = requireUser(r);
        String title = r.param("title");
        if (title == null || title.isBlank()) {
            return json(fail(400, "A board needs a title."));
        }
        Board b = new Board(data.newId("board"));
        b.title = title;
        b.description = r.param("description");
        b.rootTopic = r.param("rootTopic");
        if (b.rootTopic != null) {
            b.sections.add(b.rootTopic);
        }
        for (String s : r.list("addSection")) {
            if (!b.sections.contains(s)) {
                b.sections.add(s);
            }
        }
        if (r.param("filters") != null) {
            b.filter = JsonParser.parseString(r.param("filters"));
        }
        u.boards.add(b);
        return boardsReply(List.of(b));
    }

    private Reply updateBoard(Request r) {
        User u = requireUser(r);
        Board b = data.board(u, r.param("boardId"));
        if (b == null) {
            return error(404, "No such board");
        }
        int version = r.intParam("version", -1);
        if (version > 0 && version != b.version) {
            return error(409, "Board version " + version + " is out of date; current is " + b.version);
        }
        if (r.param("title") != null) {
            b.title = r.param("title");
        }
        if (r.param("description") != null) {
            b.description = r.param("description");
        }
        for (String s : r.list("addSection")) {
            if (!b.sections.contains(s)) {
                b.sections.add(s);
            }
        }
        for (String s : r.list("addMagazines")) {
            if (!b.sections.contains(s)) {
                b.sections.add(s);
            }
        }
        b.sections.removeAll(r.list("removeSection"));
        for (String s : r.list("addExclusion")) {
            if (!b.exclusions.contains(s)) {
                b.exclusions.add(s);
            }
        }
        b.exclusions.removeAll(r.list("removeExclusion"));
        if (r.param("filters") != null) {
            b.filter = JsonParser.parseString(r.param("filters"));
        }
        b.version++;
        return boardsReply(List.of(b));
    }

    private Reply deleteBoards(Request r) {
        User u = requireUser(r);
        List<String> ids = r.list("boardId");
        u.boards.removeIf(b -> ids.contains(b.boardId));
        return json(ok());
    }

    private Reply favoritesReply(User u) {
        JsonObject o = ok();
        JsonArray results = new JsonArray();
        for (String id : u.favorites) {
            Feed f = feed(id, u);
            results.add(f != null ? sectionMeta(f.section, null) : topicInfo(id));
        }
        o.add("results", results);
        o.addProperty("version", u.favoritesVersion);
        return json(o);
    }

    private Reply favorites(Request r) {
        return favoritesReply(requireUser(r));
    }

    private Reply addFavorites(Request r) {
        User u = requireUser(r);
        List<String> add = new ArrayList<>(r.list("sections"));
        if (r.param("sectionId") != null) {
            add.add(r.param("sectionId"));
        }
        for (String id : add) {
            if (!u.favorites.contains(id)) {
                u.favorites.add(id);
            }
        }
        u.favoritesVersion++;
        return favoritesReply(u);
    }

    private Reply removeFavorites(Request r) {
        User u = requireUser(r);
        u.favorites.removeAll(r.list("sections"));
        u.favoritesVersion++;
        return favoritesReply(u);
    }

    private Reply moveFavorite(Request r) {
        User u = requireUser(r);
        int from = r.intParam("fromIndex", -1);
        int to = r.intParam("toIndex", -1);
        if (from < 0 || from >= u.favorites.size() || to < 0 || to >= u.favorites.size()) {
            return json(fail(400, "Index out of range"));
        }
        u.favorites.add(to, u.favorites.remove(from));
        u.favoritesVersion++;
        return favoritesReply(u);
    }

    // ---- Education messages and ads ------------------------------------------------------------

    private Reply userComms(Request r) {
        List<String> ids = r.list("edu_id");
        JsonArray results = new JsonArray();
        for (JsonObject c : data.userComms) {
            if (ids.isEmpty() || ids.contains(FlapData.string(c, "id"))) {
                results.add(c);
            }
        }
        JsonObject o = ok();
        o.add("results", results);
        return json(o);
    }

    /**
     * A connected service's section list (pageKey "getMyLists?service=S", ServicesListFragment): the
     * sections that the user follows from that service, as feed entries.
     */
    private Reply myLists(Request r) {
        User u = requireUser(r);
        String pageKey = String.valueOf(r.param("pageKey"));
        String service = pageKey.contains("service=") ? pageKey.substring(pageKey.indexOf("service=") + 8) : "flipboard";
        JsonArray items = new JsonArray();
        for (JsonElement e : u.stateData == null ? new JsonArray() : FlapData.array(u.stateData, "tocSections")) {
            JsonObject t = e.getAsJsonObject();
            if (service.equals(t.has("service") ? FlapData.string(t, "service") : "flipboard")) {
                JsonObject item = new JsonObject();
                item.addProperty("type", "feed");
                for (String name : new String[]{"remoteid", "title", "service", "feedType"}) {
                    item.add(name, t.get(name));
                }
                items.add(item);
            }
        }
        JsonObject o = ok();
        o.add("items", items);
        return json(o);
    }

    /** Local TV's locations (pageKey "local"): the sections of the data file's "thanksLists" for the pageKey. */
    private Reply thanksLists(Request r) {
        JsonArray items = new JsonArray();
        for (String id : data.thanksLists.getOrDefault(String.valueOf(r.param("pageKey")), new ArrayList<>())) {
            items.add(sectionMeta(data.section(id), null));
        }
        JsonObject o = ok();
        o.add("items", items);
        return json(o);
    }

    /** The feed requests (updateFeed) that the app sent, oldest first: their sections and limit, as asked. */
    public List<JsonObject> feedRequests() {
        return snapshot(data.feedRequests);
    }

    /** A copy of one of the kept lists, taken under the data's lock. */
    private <T> List<T> snapshot(List<T> list) {
        synchronized (data) {
            return new ArrayList<>(list);
        }
    }

    // ---- Ads: what the app sent the ad server, and reports of ads -------------------------------

    /** The ad queries the app sent, oldest first: each one's form fields (a field's first value). */
    public List<JsonObject> adQueries() {
        return snapshot(data.adQueries);
    }

    /** The ads readers reported, oldest first: queryId, section, type, by, and the report ("data"). */
    public List<JsonObject> adReports() {
        return snapshot(data.adReports);
    }

    /** The ad clicks that reached a click tracker of the server, oldest first: the tracker's query fields. */
    public List<JsonObject> adClicks() {
        return snapshot(data.adClicks);
    }

    /** The request's query or form fields, each one's first value. */
    private static JsonObject firstValues(Request r) {
        JsonObject fields = new JsonObject();
        for (Map.Entry<String, List<String>> p : r.params.entrySet()) {
            fields.addProperty(p.getKey(), p.getValue().isEmpty() ? null : p.getValue().get(0));
        }
        return fields;
    }

    /** A click tracker: keeps the click. */
    private Reply adClick(Request r) {
        data.adClicks.add(firstValues(r));
        return json(ok());
    }

    /** FlapService.getMagazineSubscriptions: the magazines among the sections the user follows. */
    private Reply magazineSubscriptions(Request r) {
        JsonArray list = new JsonArray();
        for (String id : requireUser(r).tocIds()) {
            Section s = data.sections.get(FlapData.key(id));
            if (s != null && s.isMagazine()) {
                list.add(magazineJson(s));
            }
        }
        JsonObject o = ok();
        o.add("magazines", list);
        return json(o);
    }

    /** FlapApi.flagAd: keeps the report; a section the server doesn't hold is an error. */
    private Reply flagAd(Request r) {
        String section = r.param("section");
        if (r.param("queryId") == null || section == null || !data.sections.containsKey(FlapData.key(section))) {
            return json(fail(400, "Unknown ad or section"));
        }
        JsonObject report = new JsonObject();
        for (String name : new String[]{"queryId", "section", "type"}) {
            report.addProperty(name, r.param(name));
        }
        report.addProperty("by", r.uid);
        JsonElement body = r.bodyText.isEmpty() ? new JsonObject() : JsonParser.parseString(r.bodyText);
        report.add("data", body.isJsonObject() && body.getAsJsonObject().has("data") ? body.getAsJsonObject().get("data") : body);
        data.adReports.add(report);
        return json(ok());
    }

    /** FlintApi.queryFeed: the data file's ads for this section ("feed_id") and page ("page_index"). */
    private Reply adQuery(Request r) {
        data.adQueries.add(firstValues(r));
        String section = r.param("feed_id");
        int page = r.intParam("page_index", 0);
        JsonArray ads = new JsonArray();
        for (JsonObject a : data.ads) {
            String adSection = FlapData.string(a, "section");
            boolean sectionMatches = adSection == null || (section != null && FlapData.key(adSection).equals(FlapData.key(section)));
            boolean pageMatches = !a.has("page") || a.get("page").getAsInt() == page;
            if (sectionMatches && pageMatches && a.has("ad")) {
                // The ad's click trackers go on its item too, where the flipping layout's ad view reads them.
                JsonObject ad = a.getAsJsonObject("ad").deepCopy();
                JsonObject item = ad.getAsJsonObject("item");
                if (item != null && ad.has("click_tracking_urls")) {
                    item.add("clickTrackingUrls", ad.get("click_tracking_urls"));
                }
                ads.add(ad);
            }
        }
        JsonObject o = ok();
        o.add("ads", ads);
        return json(o);
    }

    // ---- Home area: first-launch topic picker ---------------------------------------------------

    /** FlapApi.getRecommendedBoards: the topics held, less those the caller already follows. */
    private Reply recommendBoards(Request r) {
        User caller = r.uid == null ? null : data.users.get(r.uid);
        Set<String> followed = new LinkedHashSet<>();
        if (caller != null) {
            caller.tocIds().forEach(id -> followed.add(FlapData.key(id)));
        }
        JsonArray topics = new JsonArray();
        for (Section s : data.sections.values()) {
            if (!"topic".equals(s.feedType) || followed.contains(FlapData.key(s.id))) {
                continue;
            }
            JsonObject t = new JsonObject();
            t.addProperty("remoteid", s.id);
            t.addProperty("title", s.title);
            t.addProperty("feedType", s.feedType);
            t.addProperty("service", "flipboard");
            if (s.image != null) {
                t.add("tileImage", FlapData.image(s.image));
            }
            topics.add(t);
        }
        JsonObject o = ok();
        o.add("editorialResults", topics);
        o.add("recommendedResults", new JsonArray());
        o.add("boards", new JsonArray());
        return json(o);
    }

    // ---- Account extras: "show less", community groups, contributor invites, avatar uploads -----------

    /** The short links that the server hands out (shared sections, invite mails); lengthenURL resolves them. */
    static final String SHORT_LINK_PREFIX = "https://flip.it/";

    /** Each user's "show less" choices: {type (url, topic, section), entity, context}. */
    private final Map<String, List<JsonObject>> negativePreferences = new HashMap<>();
    /** The members of each community group, by section key. */
    private final Map<String, Set<String>> groupMembers = new HashMap<>();
    /** The token of each invite link, by short-link code. */
    private final Map<String, String> inviteTokens = new HashMap<>();
    /** The invites that each user opened and has not accepted yet: token by magazine key. */
    private final Map<String, Map<String, String>> openedInvites = new HashMap<>();

    private void registerAccountExtraRoutes() {
        routes.put("v1/flipboard/negativePreferences", this::negativePreference);
        routes.put("v1/community/join", this::joinGroup);
        routes.put("v1/community/unjoin", this::joinGroup);
        routes.put("v1/community/member", r -> json(groups(data.users.get(r.param("ownerid") != null ? r.param("ownerid") : String.valueOf(r.uid)))));
        routes.put("v1/curator/acceptContributorInvite", this::acceptContributorInvite);
    }

    /** Keeps (or with "undo" drops) the caller's wish to see less of a url, topic or section. */
    private Reply negativePreference(Request r) {
        User u = requireUser(r);
        String type = r.param("type");
        String entity = r.param("entity");
        if (type == null || entity == null) {
            return json(fail(400, "missing type or entity"));
        }
        List<JsonObject> prefs = negativePreferences.computeIfAbsent(u.uid, k -> new ArrayList<>());
        prefs.removeIf(p -> type.equals(FlapData.string(p, "type")) && entity.equals(FlapData.string(p, "entity")));
        if (!r.flag("undo")) {
            JsonObject p = new JsonObject();
            p.addProperty("type", type);
            p.addProperty("entity", entity);
            p.addProperty("context", r.param("context"));
            prefs.add(p);
        }
        return json(ok());
    }

    /** Whether the caller wants less of the item: its url in any feed, its topic or section in the other feeds. */
    private boolean lessWanted(JsonObject item, String feedId, User caller) {
        String url = FlapData.string(item, "sourceURL");
        String from = FlapData.key(data.itemSection.get(FlapData.string(item, "id")));
        for (JsonObject p : caller == null ? List.<JsonObject>of() : negativePreferences.getOrDefault(caller.uid, List.of())) {
            String entity = FlapData.string(p, "entity");
            boolean less = "url".equals(FlapData.string(p, "type")) ? entity.equals(url)
                    : FlapData.key(entity).equals(from) && !from.equals(FlapData.key(feedId));
            if (less) {
                return true;
            }
        }
        return false;
    }

    private static String joinTarget(Section s) {
        return FlapData.lastSegment(s.id);
    }

    private boolean isMember(Section s, User u) {
        return u != null && groupMembers.getOrDefault(FlapData.key(s.id), Set.of()).contains(u.uid);
    }

    /** A community group's metadata also names its join target and says whether the caller is a member. */
    private void addGroupMeta(JsonObject meta, Section s, User caller) {
        if ("community".equals(s.feedType)) {
            meta.addProperty("joinTarget", joinTarget(s));
            meta.addProperty("isMember", isMember(s, caller));
        }
    }

    /** v1/community/join and unjoin: the caller joins or leaves the group "target"; answers with the caller's groups. */
    private Reply joinGroup(Request r) {
        User u = requireUser(r);
        Section group = null;
        for (Section s : data.sections.values()) {
            if ("community".equals(s.feedType) && joinTarget(s).equals(r.param("target"))) {
                group = s;
            }
        }
        if (group == null) {
            return json(fail(404, "No such group."));
        }
        Set<String> members = groupMembers.computeIfAbsent(FlapData.key(group.id), k -> new LinkedHashSet<>());
        if (r.path.startsWith("v1/community/unjoin")) {
            members.remove(u.uid);
        } else {
            members.add(u.uid);
        }
        return json(groups(u));
    }

    /** The groups that the user belongs to, as the app reads them (CommunityListResult). */
    private JsonObject groups(User u) {
        JsonArray list = new JsonArray();
        for (Section s : data.sections.values()) {
            if (isMember(s, u)) {
                JsonObject g = new JsonObject();
                g.addProperty("title", s.title);
                g.addProperty("remoteid", s.id);
                g.addProperty("feedType", s.feedType);
                g.addProperty("service", "flipboard");
                g.addProperty("magazineTarget", joinTarget(s));
                list.add(g);
            }
        }
        JsonObject o = ok();
        o.add("communities", list);
        return o;
    }

    /** A link made with createAction "inviteToContribute" by the magazine's owner invites whoever opens it. */
    private void noteInvite(Request r, String code, String sectionId) {
        Section s = data.section(sectionId);
        if ("inviteToContribute".equals(r.param("createAction")) && s != null && s.isMagazine() && r.uid != null
                && (r.uid.equals(s.ownerId) || s.contributorsCanInvite && s.contributors.contains(r.uid))) {
            inviteTokens.put(code, java.util.UUID.randomUUID().toString());
        }
    }

    /**
     * The app's own link to a section (FlipboardUrlHandler's showsection), which names a magazine's title and
     * privacy. The caller who opens an invite link keeps its invite until they accept it.
     */
    private String sectionLink(String code, String sectionId, Request r) {
        Section s = data.section(sectionId);
        String link = "flipboard://showsection/" + sectionId.replace("%", "%25");
        if (s != null && s.isMagazine()) {
            link += "?feedType=magazine&title=" + java.net.URLEncoder.encode(s.title, StandardCharsets.UTF_8).replace("+", "%20")
                    + ("private".equals(s.visibility) ? "&private=true" : "");
        }
        if (inviteTokens.containsKey(code) && r.uid != null && s != null) {
            openedInvites.computeIfAbsent(r.uid, k -> new HashMap<>()).put(FlapData.key(s.id), inviteTokens.get(code));
        }
        return link;
    }

    /** The invite that the caller opened to a magazine and has not accepted yet, as a metadata item of its feed. */
    private JsonObject inviteItem(String sectionId, User caller) {
        Section s = data.section(sectionId);
        String token = caller == null || s == null ? null : openedInvites.getOrDefault(caller.uid, Map.of()).get(FlapData.key(s.id));
        if (token == null) {
            return null;
        }
        JsonObject invite = new JsonObject();
        invite.addProperty("magazineTarget", s.magazineTarget);
        invite.addProperty("inviteToken", token);
        invite.addProperty("title", s.title);
        invite.addProperty("description", s.description);
        User owner = s.ownerId == null ? null : data.users.get(s.ownerId);
        if (owner != null) {
            invite.addProperty("authorDisplayName", owner.displayName());
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", "metadata");
        o.addProperty("sectionID", sectionId);
        o.add("invite", invite);
        return o;
    }

    /** The caller, holding the magazine's invite "token", becomes one of its contributors. */
    private Reply acceptContributorInvite(Request r) {
        User u = requireUser(r);
        Section s = data.magazineByTarget(r.param("target"));
        Map<String, String> opened = openedInvites.getOrDefault(u.uid, new HashMap<>());
        if (s == null || r.param("token") == null || !r.param("token").equals(opened.get(FlapData.key(s.id)))) {
            return json(fail(403, "This invite is not valid."));
        }
        opened.remove(FlapData.key(s.id));
        s.contributors.add(u.uid);
        return json(ok());
    }

    // ---- Help & feedback: the issue tracker that ReportIssueActivity files in (BugbotApiHolder) -------

    /** The issues filed, oldest first: key, fields (as sent) and the attachments' file names. */
    private final List<JsonObject> issues = new ArrayList<>();

    /** The issues the app filed, oldest first. */
    public List<JsonObject> issues() {
        return snapshot(issues);
    }

    /**
     * The tracker's REST paths under "rest/api/2/": user/search (the users held whose name matches),
     * issue (files one: a summary and a held reporter are needed), issue/{key}/attachments (the
     * multipart files' names are kept) and issue/{key}.
     */
    private Reply issueTracker(Request r, String path) {
        if (path.equals("user/search")) {
            String query = r.param("query") == null ? "" : r.param("query").trim().toLowerCase(java.util.Locale.ROOT);
            JsonArray found = new JsonArray();
            for (User u : data.users.values()) {
                String name = u.name != null ? u.name : u.username;
                if (!query.isEmpty() && name != null && (name.toLowerCase(java.util.Locale.ROOT).contains(query)
                        || (u.username != null && u.username.toLowerCase(java.util.Locale.ROOT).contains(query)))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("accountId", u.uid);
                    o.addProperty("displayName", name);
                    JsonObject avatars = new JsonObject();
                    if (u.image != null) {
                        avatars.addProperty("48x48", u.image);
                    }
                    o.add("avatarUrls", avatars);
                    found.add(o);
                }
            }
            return json(found);
        }
        if (path.equals("issue") && "POST".equals(r.method)) {
            JsonObject fields = JsonParser.parseString(r.bodyText).getAsJsonObject().getAsJsonObject("fields");
            String summary = fields == null ? null : FlapData.string(fields, "summary");
            JsonObject reporter = fields == null ? null : fields.getAsJsonObject("reporter");
            if (summary == null || summary.isBlank() || reporter == null || !data.users.containsKey(FlapData.string(reporter, "id"))) {
                return error(400, "An issue needs a summary and a known reporter");
            }
            JsonObject issue = new JsonObject();
            issue.addProperty("key", "FL-" + (issues.size() + 1));
            issue.add("fields", fields);
            issue.add("attachments", new JsonArray());
            issues.add(issue);
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(issues.size()));
            o.addProperty("key", issue.get("key").getAsString());
            return json(o);
        }
        String[] parts = path.split("/");
        JsonObject issue = null;
        for (JsonObject i : issues) {
            if (parts.length >= 2 && parts[0].equals("issue") && i.get("key").getAsString().equals(parts[1])) {
                issue = i;
            }
        }
        if (issue == null) {
            return error(404, "No such issue: " + path);
        }
        if (parts.length == 3 && parts[2].equals("attachments") && "POST".equals(r.method)) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("filename=\"([^\"]+)\"").matcher(r.bodyText);
            JsonArray added = new JsonArray();
            while (m.find()) {
                issue.getAsJsonArray("attachments").add(m.group(1));
                JsonObject a = new JsonObject();
                a.addProperty("filename", m.group(1));
                added.add(a);
            }
            return json(added);
        }
        if (parts.length == 2 && "GET".equals(r.method)) {
            JsonObject fields = issue.getAsJsonObject("fields").deepCopy();
            JsonArray attachments = new JsonArray();
            for (JsonElement name : issue.getAsJsonArray("attachments")) {
                JsonObject a = new JsonObject();
                a.addProperty("filename", name.getAsString());
                attachments.add(a);
            }
            fields.add("attachment", attachments);
            JsonObject o = new JsonObject();
            o.add("fields", fields);
            return json(o);
        }
        return error(404, "No such endpoint: rest/api/2/" + path);
    }

    @Override
    public String toString() {
        return "FlapServer(" + baseUrl + ")";
    }
}
