/*
 * Keeps one remote file mirrored on disk and hands its bytes to registered listeners. maybeFetch
 * decides whether to fetch and passes the stored ETag and Last-Modified values as validators.
 * handleHttpResponse stores a 200 body and records the new validators, and the result then reaches
 * listeners through notifyListeners and observeReady subscribers through publishReady. When no
 * downloaded copy exists, reads fall back to a bundled asset listed in bundledPaths. The ready
 * flag is changed under the object's monitor so awaitReady can block on it, and failures queue a
 * single retry task on the shared timer.
 */
package flipboard.service;

import app.math.IdentifierHasher;

import okhttp3.ResponseBody;

import app.rx.ApiSubscriber;
import app.rx.EventSubject;

import io.reactivex.rxjava3.core.Observable;

import android.content.SharedPreferences;
import android.util.Pair;

import io.reactivex.rxjava3.functions.Predicate;

import flipboard.util.FlipLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class RemoteFileCache {
    static final FlipLog log = FlipboardManager.getInstance().getLog();
    /**
     * Maps a URL string, as passed to the constructor, to the asset path read when no downloaded
     * copy exists. A URL with an entry counts as ready before any download.
     */
    private static final Map<String, String> bundledPaths = new androidx.collection.ArrayMap<>();

    /**
     * Emits this cache each time publishReady runs: after a delivering fetch, or when a notifying
     * call finds no need to fetch.
     */
    private EventSubject<RemoteFileCache> readyNotifier = new EventSubject<>();

    private File localFile;

    /**
     * The single pending retry. It is non-null only from scheduleRetry until its run finishes,
     * which stops retries from piling up.
     */
    TimerTask refreshTask;
    /**
     * True once a usable copy, downloaded or bundled, exists. It is written only through setReady
     * so that awaitReady waiters wake on a change.
     */
    boolean ready;
    final List<Listener> listeners = new ArrayList<>();

    final String url;

    static {
        bundledPaths.put("config.json", "config/config.json");
        bundledPaths.put("dynamicStrings.json", "config/dynamicStrings.json");
        bundledPaths.put("services.json", "config/services.json");
        bundledPaths.put("firstLaunch.json", "config/firstLaunch.json");

        bundledPaths.put("briefing-category-map-v2.json", "briefing-category-map.json");
    }

    /**
     * The local path depends on url, so it is resolved before any read or fetch.
     */
    RemoteFileCache(String url) {
        this.url = url;
        resolveLocalFile();
    }

    /**
     * Runs when a listener throws while using the bytes. The copy is treated as bad, deleted and
     * refetched after 2 s, and until then reads fall back to the bundled asset, if any.
     */
    private void discardLocalCopy(IOException e) {
        FlipLog.mainLog.error("Removing local copy of remote %s: exception=%E", url, e);
        setReady(false);
        localFile.delete();
        scheduleRetry(2_000);
    }

    private void maybeFetch(final boolean notify) {
        FlipboardManager flipboard = FlipboardManager.getInstance();
        boolean isConnected = FlipboardManager.getInstance().getNetworkManager().isConnected();
        boolean disconnect = FlipboardManager.getInstance().getNetworkManager().isPaused();

        long duration = flipboard.getRefetchDuration();
        if (FlipboardManager.getInstance().getNetworkManager().isMetered()) {
            // On a metered network the refetch window is at least one day (86,400,000 ms). For
            // example, a one-hour duration becomes 24 hours.
            duration = Math.max(duration, 24 * 60 * 60 * 1000);
        }

        // A missing file has lastModified 0, so needRefresh is then true.
        boolean needRefresh = System.currentTimeMillis() - localFile.lastModified() >= duration;
        // Fetches only when online and not paused, and either nothing usable is held or the copy
        // is older than the window.
        if (isConnected && !disconnect && (!ready || needRefresh)) {

            // Check if file has been modified
            Pair<String, String> cacheHeaders = getCacheHeaders();
            String eTag = cacheHeaders.first;
            String lastModified = cacheHeaders.second;

            FlipboardManager.getInstance().getContentService().fetchRemoteFile(url, eTag, lastModified)
                    .filter(new Predicate<retrofit2.Response<ResponseBody>>() {
                        @Override
                        public boolean test(retrofit2.Response<ResponseBody> response) {
                            // A false result drops the response, so onResult runs only for a
                            // stored 200 or for a 304 while not ready.
                            return handleHttpResponse(response.code(), response.body(), response.headers(), RemoteFileCache.this);
                        }
                    }).subscribe(new ApiSubscriber<retrofit2.Response<ResponseBody>>() {

                @Override
                public void onResult(retrofit2.Response<ResponseBody> response) {
                    log.info("%s: ready", url);
                    notifyListeners(true);
                    publishReady();
                }

                @Override
                public void onError(Throwable throwable) {
                    log.debug("failed to load %s: %s", url, throwable.getMessage());
                    // Retries after 5 s when nothing usable is held yet, and after a minute when a
                    // copy is already being served.
                    scheduleRetry(ready ? 60_000 : 5_000);
                }
            });
        } else if (notify) {
            // With notify set, listeners and observers still receive the existing copy, marked not
            // fresh.
            log.debug("not fetching %s: ready=%s", url, ready, true);
            notifyListeners(false);
            publishReady();
        }
    }

    /**
     * Returns true when a 200 body is stored, or on a 304 while the cache is not ready (after
     * invalidate), so onResult hands the unchanged copy to the listeners; any other 304 returns
     * false, so onResult is skipped when the file is unchanged. Statuses 418 and anything else
     * throw Error, and so does a failed download or write, so that onError retries.
     */
    public static boolean handleHttpResponse(int status, ResponseBody resp, okhttp3.Headers headers, RemoteFileCache cache) {
        File localFile = cache.getLocalFile();
        // The download is written to this sibling file first, so a download that fails partway
        // leaves the old copy intact.
        File newFile = new File(localFile.toString() + ".new");
        boolean success = false;

        try {
            if (status == 304) {
                // Touching the file restarts the refetch window that maybeFetch measures from
                // lastModified.
                localFile.setLastModified(System.currentTimeMillis());
                success = !cache.isReady();
            } else if (status == 418) {
                String reason = headers.get("X-Flipboard-Reason");
                if (reason == null) {
                    reason = "service down for maintenance";
                }
                throw new Error(reason);
            } else if (status == 200 && resp != null) {
                // write to a new file
                okio.Sink sink = okio.Okio.sink(newFile);
                try {
                    resp.source().readAll(sink);
                } finally {
                    sink.close();
                }

                // atomically move it over old file (close enough)
                if (localFile.exists()) {
                    // The old file is removed before the rename so renameTo can take its name.
                    localFile.delete();
                }
                if (newFile.renameTo(localFile)) {
                    // The validators are keyed by url and are returned by getCacheHeaders for the
                    // next request. A header missing from this response removes the stale stored
                    // value.
                    SharedPreferences.Editor editor = FlipboardManager.getInstance().getSharedPreferences().edit();
                    // use new cache headers or wipe out old ones
                    String lastModified = headers.get("Last-Modified");
                    if (lastModified != null) {
                        editor.putString(cache.getLastModifiedKey(), lastModified);
                    } else {
                        editor.remove(cache.getLastModifiedKey());
                    }
                    String eTag = headers.get("Etag");
                    if (eTag != null) {
                        editor.putString(cache.getETagKey(), eTag);
                    } else {
                        editor.remove(cache.getETagKey());
                    }
                    editor.apply();
                    success = true;
                } else {
                    throw new Error("couldn't rename " + newFile + " to " + localFile);
                }

            } else {
                // something unexpected
                String msg = resp != null ? "unexpected http response: " + resp.toString() : "unexpected http response";
                throw new Error(msg);
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw new Error(e);
        } finally {
            // The body is closed on every path, including the thrown Errors.
            if (resp != null) {
                resp.close();
            }
        }
        return success;
    }


    private void deliverLocalCopy(final Listener dataListener, boolean fresh) {
        // Used by addListener to give a late listener the current copy. An IOException from onData
        // discards the copy.
        try {
            byte[] bytes = readLocalBytes();
            if (bytes != null) {
                setReady(true);
                dataListener.onData(url, bytes, fresh);
            } else {
                dataListener.onError("missing local file for: " + url);
            }
        } catch (IOException e) {
            discardLocalCopy(e);
        }
    }

    private synchronized void setReady(boolean ready) {
        // Waiters wake only on a real change. notifyAll pairs with the wait in awaitReady.
        if (this.ready != ready) {
            this.ready = ready;
            notifyAll();
        }
    }


    void addListener(Listener listener) {
        // A duplicate registration is ignored, but a ready cache still delivers to the caller
        // again, marked not fresh.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

        if (ready) {
            deliverLocalCopy(listener, false);
        }
    }

    public void checkForUpdate() {
        // Without notify, listeners hear nothing unless a fetch delivers.
        maybeFetch(false);
    }

    public void invalidate() {
        // Clearing ready forces a fetch when online. If no fetch happens, listeners are still
        // notified because notify is true.
        setReady(false);
        maybeFetch(true);
    }


    public void reload() {
        // Re-resolving first lets a changed resolveUrl result point at another file before
        // deciding whether to fetch.
        resolveLocalFile();
        maybeFetch(true);
    }

    public String getLastModifiedKey() {
        return "LastModified-" + url;
    }

    public File getLocalFile() {
        return localFile;
    }

    public Observable<RemoteFileCache> observeReady() {
        return readyNotifier.observe();
    }

    public Pair<String, String> getCacheHeaders() {
        File localFile = getLocalFile();
        String eTag = null, lastModified = null;
        String eTagKey = getETagKey();
        String lastModifiedKey = getLastModifiedKey();
        // The validators describe the file on disk, so without it both stay null and
        // fetchRemoteFile gets nothing to revalidate against.
        if (localFile.exists()) {
            eTag = FlipboardManager.getInstance().getSharedPreferences().getString(eTagKey, null);
            lastModified = FlipboardManager.getInstance().getSharedPreferences().getString(lastModifiedKey, null);
        }
        return new Pair<>(eTag, lastModified);
    }

    public String getETagKey() {
        return "ETag-" + url;
    }

    boolean isBundled() {
        return bundledPaths.containsKey(url);
    }

    public boolean isReady() {
        return ready;
    }

    /** Same as {@link #readLocalBytes()}. */
    public byte[] readBytes() {
        return readLocalBytes();
    }

    public byte[] readLocalBytes() {
        try {
            byte[] bytes;
            InputStream in = null;
            // A downloaded copy takes precedence over the bundled asset. With neither, null is
            // returned and logged.
            if (localFile.exists()) {
                log.debug("Reading from downloaded version for " + url);
                in = new FileInputStream(localFile);
            } else if (bundledPaths.containsKey(url)) {
                log.debug("Reading bundled version for " + url);
                in = FlipboardManager.getInstance().getAssets().open(bundledPaths.get(url));
            }

            if (in != null) {
                // The buffer is sized from available() and then filled by readFully.
                bytes = new byte[in.available()];
                try {
                    new DataInputStream(in).readFully(bytes);
                } finally {
                    in.close();
                }
                return bytes;
            } else {
                log.error("failed to load %s", url);
            }
            return null;
        } catch (IOException e) {
            log.error("failed to load %s", url);
            return null;
        }
    }


    void notifyListeners(boolean fresh) {
        String error = null;
        byte[] bytes = readLocalBytes();
        if (bytes == null) {
            error = "failed to load file: " + url;
        }

        try {
            setReady(true);
            // Iterating from the end lets a listener remove itself during its callback without the
            // loop skipping another listener.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                Listener listener = listeners.get(i);
                // When the read failed, every listener gets the same error message instead of
                // data.
                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onData(url, bytes, fresh);
                }
            }
        } catch (IOException e) {
            discardLocalCopy(e);
        }
    }


    void publishReady() {
        setReady(true);
        readyNotifier.emit(this);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    synchronized void scheduleRetry(long delay) {
        // While the network is paused no retry is queued, matching maybeFetch, which does not
        // fetch in that state.
        if (FlipboardManager.getInstance().getNetworkManager().isPaused()) {
            return;
        }
        // A call made while a task is pending is dropped, and so is its delay.
        if (refreshTask == null) {
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    checkForUpdate();
                    // Cleared under the same lock that scheduleRetry takes, so a later
                    // scheduleRetry can queue a new task.
                    synchronized (RemoteFileCache.this) {
                        refreshTask = null;
                    }
                }
            };
            FlipboardManager.getInstance().getTimer().schedule(refreshTask, delay);
        }
    }

    void resolveLocalFile() {
        FlipboardManager flipboard = FlipboardManager.getInstance();
        String s = flipboard.getPreferenceStore().resolveUrl(url);
        // The name is a hash of the resolved URL plus "_1", placed in the shared directory.
        localFile = new File(flipboard.getSharedDir(), IdentifierHasher.hash(s) + "_1");
        // A bundled asset makes the cache ready before the first download.
        setReady(localFile.exists() || isBundled());
    }

    /**
     * timeout is an absolute deadline in epoch milliseconds, because it is compared with
     * currentTimeMillis; it is not a duration. The loop rechecks after every wake, including
     * spurious ones, and returns once ready or past the deadline. For a deadline of now + 5,000 it
     * waits at most about 5,000 ms.
     */
    public synchronized void awaitReady(long timeout) throws InterruptedException {
        while (true) {
            long now = System.currentTimeMillis();
            if (now >= timeout) {
                break;
            }
            if (ready) {
                break;
            }
            wait(timeout - now);
        }
    }

    public interface Listener {
        void onError(String error);

        /**
         * An IOException thrown here makes the cache delete its local copy and retry the download
         * after 2 s.
         */
        void onData(String url, byte[] bytes, boolean fresh) throws IOException;
    }
}
