/*
 * Serves cached feed items to other apps as a read-only cursor. query turns four selection
 * arguments into a section id through ExternalFeedLookup.lookupSectionId. It then reads that
 * section's items from ItemCache on disk and keeps those matching the requested kind as rows of
 * eight string columns. Bad input produces an empty cursor rather than an exception. insert,
 * update and delete store nothing, and getType answers only for URIs registered in the static
 * matcher.
 */
package flipboard.remoteservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import flipboard.io.ItemCache;
import flipboard.model.FeedItem;
import flipboard.util.FlipLog;

import java.util.List;
import java.util.Locale;

public class FLFeedItemContentProvider extends ContentProvider {

    /**
     * Callers pass the constant name as the fourth selection argument, and valueOf is
     * case-sensitive, so only "TEXT" or "AUDIO" are accepted. The lookup lowercases the name when
     * building its key.
     */
    public enum ContentKind {
        TEXT,
        AUDIO
    }

    /**
     * Called once when the provider is first constructed.
     *
     * @return <code>true</code> if the provider was successfully loaded; <code>false</code> otherwise
     */
    @Override
    public boolean onCreate() {
        // Android calls a provider's onCreate before Application.onCreate, so logging is set up
        // here before query can use it.
        FlipLog.init(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // ITEM_DIR matches "feeditems" on either authority. ITEM_ID matches "feeditems/<number>"
        // on the non-debug authority only. Anything else throws.
        switch (uriMatcher.match(uri)) {
            case ITEM_DIR:
                return "vnd.android.cursor.dir/vnd.flipboard.feeditems";
            case ITEM_ID:
                return "vnd.android.cursor.item/vnd.flipboard.feeditems";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns the given URI unchanged without storing the values.
        return uri;
    }

    /**
     * selectionArgs must hold the category id, language, country and content kind, in that order.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The order of these columns must match the array built in addItemRow.
        String[] columns = {"_id", "title", "text", "author", "type", "sourceurl", "pagekey", "time"};
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        // Each failure path returns the cursor with its columns but no rows, so callers can still
        // read the column names.
        if (selectionArgs == null || selectionArgs.length != 4 || selectionArgs[0] == null || selectionArgs[1] == null || selectionArgs[2] == null || selectionArgs[3] == null) {
            FlipLog.getLog("Content provider").warn("Invalid selection parameters - selection parameters are required");
            return matrixCursor;
        }
        String categoryId = selectionArgs[0];
        String locale = selectionArgs[1];
        String country = selectionArgs[2];
        String kindString = selectionArgs[3];
        ContentKind kind = null;
        try {
            kind = ContentKind.valueOf(kindString);
        } catch (IllegalArgumentException e) {
            FlipLog.mainLog.warnThrowable(e);
            return matrixCursor;
        }

        Locale userLocale = null;
        try {
            // Only the country reaches the lookup key; the language is ignored there. For example,
            // ("news", "en", "US", "TEXT") looks up "news_us_text", and an empty country becomes
            // "unknown".
            userLocale = new Locale(locale, country);
        } catch (Exception e) {
            FlipLog.mainLog.warnThrowable(e);
            return matrixCursor;
        }
        String sectionId = ExternalFeedLookup.lookupSectionId(categoryId, userLocale, kind);
        // A null section id leaves the cursor empty.
        if (sectionId != null) {
            List<FeedItem> items = ItemCache.readItemsFromDisk(sectionId);
            for (FeedItem item : items) {
                addMatchingItem(item, kind, matrixCursor);
            }

        }
        return matrixCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }


    /**
     * Match codes returned by uriMatcher for getType.
     */
    private static final int ITEM_DIR = 1;
    private static final int ITEM_ID = 2;

    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("flipboard.remoteservice.feeds", "feeditems", ITEM_DIR);
        uriMatcher.addURI("flipboard.remoteservice.feeds.debug", "feeditems", ITEM_DIR);
        uriMatcher.addURI("flipboard.remoteservice.feeds", "feeditems/#", ITEM_ID);
    }

    private void addItemRow(MatrixCursor cursor, FeedItem item, ContentKind kind) {
        // Full text is preferred, with the stripped excerpt as fallback. The type column holds the
        // requested kind's name, and the date is written as String.valueOf of getDateCreated.
        String text = item.getFullText() != null ? item.getFullText() : item.getStrippedExcerptText();
        cursor.addRow(new String[]{item.getId(), item.getStrippedTitle(), text, item.getPublisher(), kind.name(), item.getSourceURL(), item.getNextPageKey(), String.valueOf(item.getDateCreated())});
    }

    private void addMatchingItem(FeedItem item, ContentKind kind, MatrixCursor cursor) {
        // TEXT keeps posts that have non-empty full text or excerpt. AUDIO keeps audio items that
        // have an audio URL.
        if (kind == ContentKind.TEXT && item.isPost()) {
            if ((item.getFullText() != null && item.getFullText().length() > 0) || (item.getStrippedExcerptText() != null && item.getStrippedExcerptText().length() > 0)) {
                addItemRow(cursor, item, kind);
            } else {
                FlipLog.getLog("Content provider").warn("Text item without text, skipping");
            }
        } else if (kind == ContentKind.AUDIO && item.isAudio()) {
            // If the audio item itself has no URL but its first inline item does, that inline item
            // replaces it. Its id, title and other fields then fill the row.
            if (item.getAudioURL() == null && item.getInlineItems() != null && item.getInlineItems().size() > 0 && item.getInlineItems().get(0).getAudioURL() != null) {
                item = item.getInlineItems().get(0);
            }

            if (item.getAudioURL() != null) {
                addItemRow(cursor, item, kind);
            } else {
                FlipLog.getLog("Content provider").warn("Audio item without a URL, skipping");
            }
        }
    }

}
