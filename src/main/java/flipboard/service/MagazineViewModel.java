/*
 * Builds FLAP request URLs from the session, device and locale state, and runs magazine,
 * read-state, service, list and follow calls off the main thread. Each public entry point creates
 * a one-shot task, sets its fields in start or a similar method, and then calls enqueue. On the io
 * scheduler, execute builds the URL through buildUrl, which passes extra pairs to appendParams,
 * and makes a blocking OkHttp call. Five tasks share request() to parse a JSON map and pick
 * onSuccess or onError by its "success" key. ApiTask instead retries 5xx responses and may parse a
 * FlintObject, and every callback fires on that background thread.
 */
package flipboard.service;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.MediaType;

import io.reactivex.rxjava3.core.Observable;

import android.content.Context;

import app.math.CommonUtils;
import app.math.DisplayUtils;
import app.math.IdentifierHasher;
import app.math.StringFormatter;
import app.math.UrlUtils;

import features.FeatureFlags;

import flipboard.abtest.ExperimentManager;
import flipboard.json.Json;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.ItemFromServer;
import flipboard.model.SectionListResult;
import flipboard.util.FlipLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.di.LocaleOverrideManager;

import app.rx.ApiSubscriber;

import app.ads2.UiHelper;

import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Builds FLAP request URLs and runs FLAP API calls as background tasks.
 */
public class MagazineViewModel {

    /**
     * Used by getAppMode to read shared preferences and by ApiTask to obtain the user agent info.
     */
    final Context context;
    /**
     * Obtained once at construction; supplies the udid, tuuid and device type used in URLs and
     * getAppMode.
     */
    private final FlipboardManager session = FlipboardManager.getInstance();
    public final String sessionToken;
    public static final FlipLog log = FlipLog.getLog("flap");
    private String baseUrl;

    MagazineViewModel(Context context) {
        this.context = context;
        this.sessionToken = FlipboardManager.getInstance().getDeviceType();
        // The base URL is read only here; buildUrl and resolveUrl use this copy, so an instance
        // does not see a later change to FlapBaseUrlSettings.
        this.baseUrl = FlapBaseUrlSettings.getBaseUrl();
    }

    // Pairs of key and value; a Boolean before a pair decides whether that pair is used.
    private String appendParams(StringBuilder sb, Object... params) {
        // Reads params left to right and appends "&key=value" for each kept pair, with the value
        // URL-encoded and the key left as is. The caller must pass complete pairs, each optionally
        // preceded by a Boolean guard, or params[i++] reads past the end and throws.
        int i = 0;
        while (i < params.length) {
            Object key = params[i++];
            if (key instanceof Boolean) {
                if (Boolean.FALSE.equals(key)) {
                    // A FALSE guard skips both the key and the value after it. For example,
                    // (false, "key", "imageURL") adds nothing, while (true, "key", "imageURL")
                    // adds "&key=imageURL".
                    i += 2;
                    continue;
                }
                // A TRUE guard is consumed, and the real key is read from the next slot.
                key = params[i++];
            }
            Object value = params[i++];
            // A null value drops the whole pair, so an unset optional field such as a null pageKey
            // never reaches the URL.
            if (value == null) continue;
            // Arrays and Lists repeat the key once per element, so key "email" with two hashes
            // gives "&email=h1&email=h2". Each element has toString called on it, so elements must
            // not be null, and an empty collection adds nothing.
            if (value instanceof Object[]) {
                for (Object v : (Object[]) value) {
                    sb.append("&");
                    sb.append(key);
                    sb.append('=');
                    sb.append(UrlUtils.encodeUrlQuietly(v.toString()));
                }
            }   else if (value instanceof List) {
                for (Object v : (List<?>) value) {
                    sb.append("&");
                    sb.append(key);
                    sb.append('=');
                    sb.append(UrlUtils.encodeUrlQuietly(v.toString()));
                }
            } else {
                sb.append("&");
                sb.append(key);
                sb.append('=');
                sb.append(UrlUtils.encodeUrlQuietly(value.toString()));
            }
        }
        // Returns the whole builder, including whatever the caller appended before the pairs.
        return sb.toString();
    }

    public DeleteMagazineTask deleteMagazine(UserSession user, String magazineId, Callback<Map<String, Object>> callback) {
        // start enqueues and returns the task at once; the callback fires later from the
        // background thread.
        return new DeleteMagazineTask(user).start(magazineId, callback);
    }

    public GetTask fetch(UserSession user, String url) {
        GetTask task = new GetTask(user);
        // raw must be set before start, because start enqueues and execute reads the flag on the
        // background thread. raw skips the form body and the Content-Type header.
        task.raw = true;
        return task.start(url);
    }

    public void fetchLists(UserSession user, ConfigService endpoints, String section, ListCallback callback) {
        // The config's subsectionMethodName becomes the path, and the section string is sent as
        // pageKey.
        new ListsTask(user).start(endpoints.subsectionMethodName, section, callback);
    }

    public String buildUrl(String path, UserSession user, Object... params) {
        // The locale, content-guide locale, job id and language are read again on every call, so
        // each URL reflects the current settings.
        String locale = LocaleOverrideManager.getCurrentLocaleTag();
        String locale_cg = ContentGuideRepository.getContentGuideLocale();
        String jobId = FlipboardManager.getInstance().getNetworkManager().getJobId();
        String lang = Locale.getDefault().getLanguage();
        // TV devices identify as "briefingplus"; all other devices identify as "flipboard".
        String app = FlipboardManager.getInstance().isTvDevice() ? "briefingplus" : "flipboard";
        StringBuilder sb = new StringBuilder(128);
        sb.append(baseUrl);
        sb.append(path);
        sb.append("/");
        // A null user puts 0 both in this path segment and in the userid query value. For example,
        // path "/v1/curator/destroyMagazine" with uid 42 gives base +
        // "/v1/curator/destroyMagazine/42?userid=42&...".
        sb.append(user == null ? 0 : user.uid);
        // Free-text values (device name, language, locales) are URL-encoded, while the ids,
        // version and screen size are inserted as they are; screensize carries one decimal place.
        sb.append(StringFormatter.format("?userid=%s&udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f&locale_cg=%s&app=%s", user == null ? 0 : user.uid, session.getUdid(), session.getTuuid(), FlipboardManager.getInstance().getContentService().getVersion(), UrlUtils.encodeUrlQuietly(FlipboardManager.getInstance().getContentService().getDeviceName()), UrlUtils.encodeUrlQuietly(lang), UrlUtils.encodeUrlQuietly(locale), FlipboardManager.getInstance().getScreenDiagonal(), UrlUtils.encodeUrlQuietly(locale_cg), app));
        // The job id is appended without URL encoding.
        sb.append(String.format("&jobid=%s", jobId));
        if (FeatureFlags.INSTANCE.isNglEnabled()) {
            sb.append("&variant=ngl");
        }
        // The caller's pairs go after the fixed query, so every extra pair starts with "&".
        return appendParams(sb, params);
    }

    /**
     * Each constant carries the API path that FollowListTask passes to buildUrl.
     */
    public enum FollowType {

        SUGGESTED_FOLLOWERS("/v1/social/suggestedFollows"),
        SUGGESTED_FOLLOWERS_FROM_EMAIL("/v1/social/suggestedFollowsFromEmail");

        public String endpoint;

        FollowType(String endpoint) {
            this.endpoint = endpoint;
        }
    }

    /**
     * "phone" or "tablet" when set in the internal tools ("Application Mode Override", stored in
     * the "flipboard_settings" file), otherwise the device type ("tv", "tablet" or "phone").
     */
    public String getAppMode() {
        // The override compare is case-sensitive, so only the exact strings "Phone" and "Tablet"
        // take effect; null or any other value falls back to the device type.
        String override = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).getString("pref_app_mode_override", null);
        if ("Phone".equals(override)) {
            return "phone";
        } else if ("Tablet".equals(override)) {
            return "tablet";
        }
        return session.getDeviceType();
    }

    /**
     * Fires a tracking url as given, in the background; the response is not used.
     */
    public void sendTrackingRequest(UserSession user, String url) {
        // Goes through fetch, so the request is a raw GET with no form body, and ApiTask's 5xx
        // retry rules apply to it.
        fetch(user, url);
    }

    /**
     * Absolute urls are returned unchanged; a file name resolves to the static file url it is
     * fetched from, base URL + "/v1/static/" + name.
     */
    public String resolveUrl(String url) {
        // Only the http and https schemes count as absolute; any other string is treated as a file
        // name.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        // One trailing slash on the base and one leading slash on the name are trimmed so a single
        // separator remains. For example, base "B/" with "/a.json" gives "B/v1/static/a.json".
        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        String name = url.startsWith("/") ? url.substring(1) : url;
        return base + "/v1/static/" + name;
    }

    public String subscribeUrl(UserSession user, String service) {
        return buildSubscribeUrl(user, service);
    }

    public String loginUrl(UserSession user, String service, String serviceHost) {
        // The third argument becomes the value of a "<service>_host" parameter; see
        // buildLoginServiceUrl.
        return buildLoginServiceUrl(user, service, serviceHost);
    }

    public void followList(String userId, String serviceName, FollowType type, boolean removeStaffPicks, String service, Callback<Map<String, Object>> callback) {
        // Runs for the current user from FlipboardManager rather than for a passed session.
        // serviceName is sent as pageKey, and removeStaffPicks is sent unchanged as the
        // showStaffPicks value.
        new FollowListTask(FlipboardManager.getInstance().getUser()).followList(userId, serviceName, type, removeStaffPicks, service, callback);
    }


    /**
     * Base task for the API calls; enqueue() runs execute() on a background scheduler.
     */
    public static abstract class BaseTask {

        /**
         * The session whose uid subclasses put into their URLs; buildUrl sends 0 when it is null.
         */
        final UserSession user;

        protected BaseTask(UserSession user) {
            this(user, false);
        }

        protected BaseTask(UserSession user, boolean followRedirects) {
            this.user = user;
        }

        /**
         * Runs on the io thread. Implementations block on the network and report through their
         * callbacks from that same thread.
         */
        protected abstract void execute();

        /**
         * Emits this task on the scheduler from Schedulers.io() and runs execute() there, so start()
         * returns before any network work happens.
         */
        public void enqueue() {
            // just emits synchronously on subscription, and subscribeOn moves that subscription
            // onto the io scheduler, so accept, and with it execute, runs there. Each call to
            // enqueue runs execute once more.
            Observable.just(this)
                .subscribeOn(Schedulers.io())
                    .subscribe(new ApiSubscriber<BaseTask>() {
                        @Override
                        public void accept(BaseTask task) {
                            BaseTask.this.execute();
                        }
                    });
        }
    }

    /**
     * An inner class, so execute can use the enclosing instance's context. parseObject selects
     * whether a 200 body is read as a FlintObject.
     */
    public abstract class ApiTask extends BaseTask {

        /**
         * When true, the request is a plain GET with no Content-Type header and no ab_test form.
         */
        public boolean raw = false;

        private final boolean parseObject;

        ApiTask(UserSession user, boolean parseObject) {
            super(user);
            this.parseObject = parseObject;
        }

        @Override
        protected void execute() {
            // The URL is built once and reused for every retry.
            String url = buildUrl();
            try {
                // After the increment below, tryCount equals the number of requests sent plus one;
                // delayMillis is the wait before the next retry.
                int tryCount = 1;
                int delayMillis = 1000;
                while (true) {
                    log.debug("URL %s", url);
                    Request.Builder request = FlipboardManager.getInstance().getNetworkManager().newRequestBuilder().url(url);
                    // Non-raw requests get the form Content-Type. The body is posted only when
                    // experiments exist; otherwise the request stays a GET that carries that
                    // header.
                    if (!raw) {
                        request.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                        FormBody.Builder form = new FormBody.Builder();
                        String abTests = ExperimentManager.getAllExperiments();
                        if (!CommonUtils.isBlank(abTests)) {
                            // Each comma-separated experiment becomes its own ab_test field, so
                            // "a,b" gives ab_test=a&ab_test=b in the body.
                            for (String abTest : abTests.split(",")) {
                                form.add("ab_test", abTest);
                            }
                            request.post(form.build());
                        }
                    }

                    // A null user agent adds no User-Agent header here.
                    String userAgent = DisplayUtils.getUserAgentInfo(context).first;
                    if (userAgent != null) {
                        request.header("User-Agent", UiHelper.buildUserAgent(userAgent));
                    }
                    // execute() blocks this io thread until the response arrives; an IOException
                    // goes to the outer catch.
                    Response response = FlipboardManager.getInstance().getNetworkManager().getHttpClient().newCall(request.build()).execute();
                    // Trace with three 503 responses: after the first, tryCount is 2 and the loop
                    // sleeps 1000 ms; after the second, tryCount is 3 and it sleeps 2000 ms; after
                    // the third, tryCount is 4, so the else branch reports the failure.
                    tryCount++;
                    try {
                        // Server errors are retried up to twice, starting with a 1s delay that doubles each time
                        if (response.code() >= 500 && response.code() < 600 && tryCount <= 3) {
                            try {
                                log.info("RETRY attempt %s after %s ms: %s", tryCount, delayMillis, url);
                                // An interrupted sleep is only logged, and the loop still sends
                                // the next attempt.
                                Thread.sleep(delayMillis);
                                delayMillis *= 2;
                            } catch (Throwable t) {
                                try {
                                    FlipLog.mainLog.warnThrowable(t);
                                } catch (Throwable ignored) {
                                }
                            }
                        } else {
                            // Any code other than 200 ends in onFailure, including a 5xx after the
                            // retries and other 2xx codes.
                            if (response.code() != 200) {
                                onFailure("Unexpected response: " + response.message());
                            } else if (parseObject) {
                                FlintObject flint = Json.readStreamAs(FlipboardManager.getInstance().getNetworkManager().getBodyStream(response), FlintObject.class);
                                if (flint != null) {
                                    onResult(flint);
                                } else {
                                    onFailure("Unexpected null response from " + url);
                                }
                            }
                            // Every path that does not retry leaves the loop here, and the finally
                            // still closes the response.
                            break;
                        }
                    } finally {
                        // Closing each response, retried ones included, releases its connection
                        // before the next attempt.
                        response.close();
                    }

                }

            } catch (Exception e) {
                // Any exception, whether from building the request, making the call or parsing,
                // lands here and becomes a single onFailure.
                MagazineViewModel.log.errorThrowable(e);
                onFailure("unexpected exception: " + e);
            }
        }

        /**
         * The default hooks do nothing, so a subclass that overrides neither, such as GetTask,
         * ignores the outcome.
         */
        protected void onResult(FlintObject flint) {
        }

        protected void onFailure(String error) {
        }

        /**
         * Called at the start of execute, so the fields set in start must be in place before
         * enqueue.
         */
        protected abstract String buildUrl();
    }

    public class GetTask extends ApiTask {

        /**
         * The full URL, used as given; no FLAP query is added to it.
         */
        String url;

        GetTask(UserSession user) {
            super(user, false);
        }

        @Override
        protected String buildUrl() {
            return url;
        }

        public GetTask start(String url) {
            // Set before enqueue because execute reads it on the background thread.
            this.url = url;
            super.enqueue();
            return this;
        }
    }

    /**
     * Unlike buildUrl, the result has no base URL, no uid path segment and no locale_cg, app or
     * jobid. userid is added only for a logged-in user, and user must not be null.
     */
    public String buildUserUrl(String path, UserSession user, Object... params) {
        StringBuilder sb = new StringBuilder(128);
        sb.append(path);
        String locale = LocaleOverrideManager.getCurrentLocaleTag();
        String lang = Locale.getDefault().getLanguage();
        sb.append(StringFormatter.format("?udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f", session.getUdid(), session.getTuuid(), FlipboardManager.getInstance().getContentService().getVersion(), UrlUtils.encodeUrlQuietly(FlipboardManager.getInstance().getContentService().getDeviceName()), UrlUtils.encodeUrlQuietly(lang), UrlUtils.encodeUrlQuietly(locale), FlipboardManager.getInstance().getScreenDiagonal()));
        if (!user.isNotLoggedIn()) {
            sb.append("&userid=");
            sb.append(user.uid);
        }
        return sb.toString();
    }

    public String buildLoginServiceUrl(UserSession user, String service, String userId) {
        // For example, service "mail" with value "x" gives "&loginService=mail&mail_host=x". A
        // null value drops the host pair because appendParams skips nulls, and service must not be
        // null because concat is called on it.
        return buildUrl("/v1/users/services", user, "loginService", service, service.concat("_host"), userId);
    }

    public String buildSubscribeUrl(UserSession user, String service) {
        // TRUE sits in value position here, so it is not a guard and produces "&subscribe=true".
        return buildUrl("/v1/users/services", user, "loginService", service, "subscribe", Boolean.TRUE);
    }

    public String buildKey(String serviceName) {
        String locale = LocaleOverrideManager.getCurrentLocaleTag();
        // For example, service "feed", language "en", locale tag L and version V give
        // "feed-en-L-V", so the key changes whenever the language, locale or app version changes.
        return serviceName + "-" + Locale.getDefault().getLanguage() + "-" + locale + "-" + FlipboardManager.getInstance().getContentService().getVersion();
    }

    /**
     * Runs on the caller's thread, which for tasks is the io thread, so the callbacks fire there.
     * try-with-resources closes the response after parsing.
     */
    void request(Callback<Map<String, Object>> callback, String url, final BaseTask task, boolean enqueue) {
        try (Response response = FlipboardManager.getInstance().getNetworkManager().getHttpClient().newCall(FlipboardManager.getInstance().getNetworkManager().
                    newRequestBuilder()
                    .url(url)
                    .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                    .build()).execute()) {
            // Only a 200 body is read; any other status reports response.message().
            if (response.code() == 200) {
                Map map = Json.readStreamAs(FlipboardManager.getInstance().getNetworkManager().getBodyStream(response), Map.class);
                if (map != null) {
                    // A missing "success" key counts as false, and a missing "errormessage" passes
                    // null to onError.
                    if (CommonUtils.getBoolean(map, "success", false)) {
                        callback.onSuccess(map);
                    } else {
                        String errorMessage = CommonUtils.getString(map, "errormessage", null);
                        callback.onError(errorMessage);
                    }
                } else {
                    callback.onError("Unexpected null response for: " + url);
                }
            } else {
                String errorMessage = "Unexpected response from flap: " + response.message();
                callback.onError(errorMessage);
            }
        } catch (IOException e) {
            MagazineViewModel.log.errorThrowable(e);
            // The IOException is logged, and its text is passed to onError.
            callback.onError("unexpected exception: " + e);
        }
    }

    void get(Callback<Map<String, Object>> callback, String url, final BaseTask task) {
        // Sends a GET with the form Content-Type header and no body.
        request(callback, url, task, false);
    }

    /**
     * onError may receive null when the server body has no "errormessage".
     */
    public interface Callback<T> {
        void onSuccess(T data);
        void onError(String error);
    }

    /**
     * Used by fetchLists; its success value is the parsed SectionListResult.
     */
    public interface ListCallback extends Callback<SectionListResult> {
    }

    public class DeleteMagazineTask extends BaseTask {
        Callback<Map<String, Object>> callback;
        private String magazineId;

        DeleteMagazineTask(UserSession user) {
            super(user);
        }

        @Override
        protected void execute() {
            // Adds "&target=<magazineId>" after the standard query.
            String url = buildUrl("/v1/curator/destroyMagazine", user, "target", magazineId);
            log.debug("flap.deleteMagazine: url=%s", url);
            get(callback, url, this);
        }

        public DeleteMagazineTask start(String magazineId, Callback<Map<String, Object>> callback) {
            log.debug("deleting magazine %s", magazineId);
            // The fields are assigned before enqueue because execute reads them on the io thread.
            this.magazineId = magazineId;
            this.callback = callback;
            super.enqueue();
            return this;
        }

    }

    private class EditMagazineTask extends BaseTask {
        Callback<Map<String, Object>> callback;
        private FeedItem coverItem;
        private String magazineId;

        EditMagazineTask(UserSession user) {
            super(user);
        }

        @Override
        protected void execute() {
            String url;
            if (coverItem == null) {
                // With no cover item the value is an empty string. An empty string is not null, so
                // appendParams still sends the value pair.
                url = buildUrl("/v1/curator/editMagazine", user, "target", magazineId, "key", "coverItemId", "value", "");
            } else {
                String imageUrl = coverItem.getImageUrl();
                // The Boolean guards add the imageURL key and value only when an image URL exists.
                // With one, the query holds key=coverItemId&key=imageURL&value=<id>&value=<url>;
                // without one, it holds key=coverItemId&value=<id>.
                url = buildUrl("/v1/curator/editMagazine", user, "target", magazineId,
                        "key", "coverItemId", imageUrl != null, "key", "imageURL",
                        "value", coverItem.getId(), imageUrl != null, "value", imageUrl);
            }
            log.debug("flap.editMagazine: url=%s", url);
            get(callback, url, this);
        }

        public EditMagazineTask start(String magazineId, FeedItem coverItem, Callback<Map<String, Object>> callback) {
            // Used for logging only; a cover item without a title is still used.
            if (coverItem != null && coverItem.getTitle() != null) {
                log.debug("promoting item %s to cover of magazine %s", coverItem.getTitle(), magazineId);
            }
            this.magazineId = magazineId;
            this.coverItem = coverItem;
            this.callback = callback;
            super.enqueue();
            return this;
        }

    }

    public void setMagazineCover(UserSession user, String magazineId, FeedItem coverItem, Callback<Map<String, Object>> callback) {
        new EditMagazineTask(user).start(magazineId, coverItem, callback);
    }

    public void suggestFollowsFromEmail(String serviceName, List<String> emailAddresses, String service, Callback<Map<String, Object>> callback) {
        // serviceName is passed on as the user id, and the task fixes the type to
        // SUGGESTED_FOLLOWERS_FROM_EMAIL.
        new FollowListTask(FlipboardManager.getInstance().getUser()).suggestFollowsFromEmail(serviceName, emailAddresses, service, callback);
    }

    private class RemoveContributorTask extends BaseTask {
        Callback<Map<String, Object>> callback;
        private String magazineId;
        private String contributorId;

        RemoveContributorTask(UserSession user) {
            super(user);
        }

        @Override
        protected void execute() {
            // Both the magazine and the contributor are sent as query pairs; a null one is
            // dropped.
            String url = buildUrl("/v1/curator/removeContributor", user, "target", magazineId, "contributorid", contributorId);
            log.debug("flap.removeContributor: url=%s", url);
            get(callback, url, this);
        }

        public RemoveContributorTask start(String magazineId, String contributorId, Callback<Map<String, Object>> callback) {
            log.debug("remove contributor %s from %s", contributorId, magazineId);
            this.magazineId = magazineId;
            this.callback = callback;
            this.contributorId = contributorId;
            super.enqueue();
            return this;
        }

    }

    public void removeContributor(String magazineId, String contributorId, Callback<Map<String, Object>> callback) {
        // Runs for the current user from FlipboardManager.
        new RemoveContributorTask(FlipboardManager.getInstance().getUser()).start(magazineId, contributorId, callback);
    }

    public RemoveItemTask removeItemFromMagazine(UserSession user, String magazineId, FeedItem item, Callback<Map<String, Object>> callback) {
        return new RemoveItemTask(user).start(magazineId, item, callback);
    }

    public class RemoveItemTask extends BaseTask {
        private String magazineId;
        private String itemId;
        private String sourceUrl;
        Callback<Map<String, Object>> callback;

        RemoveItemTask(UserSession user) {
            super(user);
        }

        @Override
        protected void execute() {
            // The item's source URL and id were copied in start, so later changes to the FeedItem
            // don't reach the request.
            String url = buildUrl("/v1/social/destroy", user, "url", sourceUrl, "oid", itemId, "target", magazineId);
            log.debug("flap.removeItemFromMagazine: url=%s", url);
            get(callback, url, this);
        }

        public RemoveItemTask start(String magazineId, FeedItem item, Callback<Map<String, Object>> callback) {
            // item must not be null, because its title is read for logging before anything else.
            log.debug("Removin item %s from magazine %s", item.getTitle(), magazineId);
            this.magazineId = magazineId;
            this.itemId = item.getId();
            this.sourceUrl = item.getSourceURL();
            this.callback = callback;
            super.enqueue();
            return this;
        }
    }

    private class RemoveServiceTask extends BaseTask {
        String service;
        Callback<Map<String, Object>> callback;

        RemoveServiceTask(UserSession user) {
            super(user);
        }

        @Override
        protected void execute() {
            String url = buildUrl("/v1/flipboard/removeService", user, "service", service);
            log.debug("Flap removeService: %s", url);
            // Handled the same way as request(), except that callback may be null: the call is
            // still made and only the reporting is skipped.
            try (Response response = FlipboardManager.getInstance().getNetworkManager().getHttpClient().newCall(FlipboardManager.getInstance().getNetworkManager().newRequestBuilder().
                        url(url)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                        .build()).execute()) {
                if (callback != null) {
                    if (response.code() == 200) {
                        Map map = Json.readStreamAs(FlipboardManager.getInstance().getNetworkManager().getBodyStream(response), Map.class);
                        if (map != null) {
                            if (CommonUtils.getBoolean(map, "success", false)) {
                                callback.onSuccess(map);
                            } else {
                                String errorMessage = CommonUtils.getString(map, "errormessage", null);
                                callback.onError(errorMessage);
                            }
                        } else {
                            callback.onError("Unexpected null response from flap");
                        }
                    } else {
                        String errorMessage = "Unexpected response from flap: " + response.message();
                        callback.onError(errorMessage);
                    }
                }
            } catch (IOException e) {
                MagazineViewModel.log.errorThrowable(e);
                if (callback != null) {
                    callback.onError("unexpected exception: " + e);
                }
            } finally {
                // Clearing the callback drops the task's reference to the caller once its single
                // run is over.
                callback = null;
            }
        }

        public RemoveServiceTask start(String service, Callback<Map<String, Object>> callback) {
            this.service = service;
            this.callback = callback;
            super.enqueue();
            return this;
        }
    }

    public void removeService(UserSession user, String service, Callback<Map<String, Object>> callback) {
        new RemoveServiceTask(user).start(service, callback);
    }

    private class ReadStateTask extends BaseTask {
        String action;
        String sectionId;
        String service;
        Callback<Map<String, Object>> callback;
        Collection<FeedItem> items;

        ReadStateTask(UserSession user) {
            super(user);
        }

        @Override
        protected void execute() {
            // The action set by markRead or markUnread becomes the last path segment, giving
            // "/v1/social/read" or "/v1/social/unread".
            String url = buildUrl("/v1/social/" + action, user, "sectionid", sectionId, "service", service);
            StringBuilder itemsParam = new StringBuilder();
            // Item ids go in the POST body rather than the query, each as its own oid field, so
            // ids a and b give "oid=a&oid=b".
            if (items != null) {
                for (ItemFromServer item : items) {
                    if (itemsParam.length() > 0) {
                        itemsParam.append("&");
                    }
                    itemsParam.append("oid=");
                    itemsParam.append(UrlUtils.encodeUrlQuietly(item.getId()));
                }
            }
            String body = itemsParam.toString();
            log.debug("flap.%s: url=%s?%s", action, url, body);
            // The body is posted as form-encoded bytes; getBytes() uses the platform's default
            // charset.
            try (Response response = FlipboardManager.getInstance().getNetworkManager().getHttpClient().newCall(FlipboardManager.getInstance().getNetworkManager().newRequestBuilder()
                        .url(url).post(RequestBody.create(body.getBytes(), MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"))).build())
                        .execute()) {
                if (response.code() == 200) {
                    Map map = Json.readStreamAs(FlipboardManager.getInstance().getNetworkManager().getBodyStream(response), Map.class);
                    if (map != null) {
                        if (CommonUtils.getBoolean(map, "success", false)) {
                            callback.onSuccess(map);
                        } else {
                            String errorMessage = CommonUtils.getString(map, "errormessage", null);
                            callback.onError(errorMessage);
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    String errorMessage = "Unexpected response from flap: " + response.message();
                    callback.onError(errorMessage);
                }
            } catch (IOException e) {
                // Only the exception message is passed on here, and nothing is logged.
                callback.onError(e.getMessage());
            } finally {
                callback = null;
            }
        }

        public void markRead(String sectionId, String service, Collection<FeedItem> items, Callback<Map<String, Object>> callback) {
            this.action = "read";
            this.sectionId = sectionId;
            this.service = service;
            this.items = items;
            this.callback = callback;
            super.enqueue();
        }

        /**
         * service is not set, so it stays null and appendParams leaves it out of the unread URL.
         */
        public void markUnread(String sectionId, Collection<FeedItem> items, Callback<Map<String, Object>> callback) {
            this.action = "unread";
            this.sectionId = sectionId;
            this.items = items;
            this.callback = callback;
            super.enqueue();
        }

    }

    public void markRead(UserSession user, String sectionId, String service, Collection<FeedItem> items, Callback<Map<String, Object>> callback) {
        // items must not be null. An empty collection sends nothing and never calls the callback.
        if (items.size() > 0) {
            new ReadStateTask(user).markRead(sectionId, service, items, callback);
        }
    }

    public void markUnread(UserSession user, String sectionId, Collection<FeedItem> items, Callback<Map<String, Object>> callback) {
        if (items.size() > 0) {
            new ReadStateTask(user).markUnread(sectionId, items, callback);
        }
    }

    private class ListsTask extends BaseTask {
        String path;
        String pageKey;
        ListCallback callback;

        ListsTask(UserSession user) {
            super(user);
        }

        @Override
        protected void execute() {
            // A leading slash is added here, so path should be given without one.
            String url = buildUrl("/" + path, user, "pageKey", pageKey);
            log.debug("flap.lists: url=%s", url);
            try (Response response = FlipboardManager.getInstance().getNetworkManager().getHttpClient().newCall(FlipboardManager.getInstance().getNetworkManager().newRequestBuilder().
                        url(url)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                        .build()).execute()) {
                if (response.code() == 200) {
                    // The body is parsed straight into SectionListResult and handed to onSuccess.
                    SectionListResult result = Json.readStreamAs(FlipboardManager.getInstance().getNetworkManager().getBodyStream(response), SectionListResult.class);
                    callback.onSuccess(result);
                } else {
                    String errorMessage = "Unexpected response from flap: " + response.message();
                    callback.onError(errorMessage);
                }
            } catch (IOException e) {
                MagazineViewModel.log.errorThrowable(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }

        public ListsTask start(String path, String pageKey, ListCallback callback) {
            this.path = path;
            this.pageKey = pageKey;
            this.callback = callback;
            super.enqueue();
            return this;
        }
    }

    private class FollowListTask extends BaseTask {
        public List<String> emailAddresses;
        /**
         * The default service, kept when the caller passes a blank one.
         */
        public String service = "flipboard";
        public FollowType followType;
        /**
         * false unless followList sets it, so the email variant sends showStaffPicks=false.
         */
        public boolean showStaffPicks;

        Callback<Map<String, Object>> callback;
        public String userId;
        public String pageKey;

        FollowListTask(UserSession user) {
            super(user);
        }

        @Override
        protected void execute() {
            List<String> hashedEmails = null;
            // Only the email variant sets emailAddresses. For plain follow lists, hashedEmails
            // stays null and no email pair is sent.
            if (emailAddresses != null) {
                hashedEmails = new ArrayList<>();
                for (String emailAddress : emailAddresses) {
                    // Each address is lower-cased and given the fixed suffix before hashing, so
                    // addresses that differ only in case produce the same hash.
                    hashedEmails.add(IdentifierHasher.hash(emailAddress.toLowerCase() + "friend"));
                }
            }

            // The hashed list expands to one email pair per address; a null pageKey or userId pair
            // is dropped.
            String url = buildUrl(followType.endpoint, user, "pageKey", pageKey, "service", service, "serviceUserid", userId, "email", hashedEmails, "showStaffPicks", showStaffPicks);
            log.debug("flap.followList: url=%s", url);
            get(callback, url, this);
        }

        void followList(String userId, String pageKey, FollowType followType, boolean showStaffPicks, String service, Callback<Map<String, Object>> callback) {
            this.userId = userId;
            this.pageKey = pageKey;
            this.followType = followType;
            this.showStaffPicks = showStaffPicks;
            if (!CommonUtils.isBlank(service)) {
                this.service = service;
            }
            this.callback = callback;
            super.enqueue();
        }

        void suggestFollowsFromEmail(String userId, List<String> emailAddresses, String service, Callback<Map<String, Object>> callback) {
            this.userId = userId;
            this.emailAddresses = emailAddresses;
            // The type is fixed here, so this path always uses the email endpoint, and pageKey
            // stays null.
            this.followType = FollowType.SUGGESTED_FOLLOWERS_FROM_EMAIL;
            if (!CommonUtils.isBlank(service)) {
                this.service = service;
            }
            this.callback = callback;
            super.enqueue();
        }
    }
    
}
