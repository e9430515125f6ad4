package flipboard.remoteservice;

import app.math.CommonUtils;

import flipboard.json.Json;
import flipboard.service.FlipboardManager;
import flipboard.service.RemoteFileCache;
import flipboard.util.FlipLog;

import java.util.Locale;
import java.util.Map;

public class ExternalFeedLookup {

    /**
     * Looks up section id of the section that is referenced by provided category id and one of its contents.
     *
     * @param categoryId Id of the Category to search for in the lookup table.
     * @param locale  in order to retrieve proper section id for category user is in.
     * @param contentKind - enum that specifies whether User is seeking a text or audio type of section in a Category.
     * @return a String which is section id found for provided Category, or null if none was found.
     */
    public static String lookupSectionId(String categoryId, Locale locale, FLFeedItemContentProvider.ContentKind contentKind) {
        // Rejects the request before any file access when the inputs cannot form a key.
        if (categoryId == null || categoryId.length() == 0 || locale == null) {
            FlipLog.log(FlipLog.Level.ERROR, "Get section id null. Either categoryId is null/empty or locale is none");
            return null;
        }
        RemoteFileCache file = FlipboardManager.getInstance().getOrCreateFetcher("externalLibraryFeeds.json");
        // Checked before the ready test so the file can be refreshed first.
        file.checkForUpdate();
        if (!file.isReady()) {
            FlipLog.log(FlipLog.Level.ERROR, "Get section id null. WatchFile not ready");
            return null;
        }
        byte[] fileBytes = file.readLocalBytes();
        if (fileBytes == null) {
            FlipLog.log(FlipLog.Level.ERROR, "Feeds file was supposed to be ready, but it had no data");
            return null;
        }
        Map<String, Object> sections = Json.fromBytesAs(fileBytes, Map.class);
        // Lowercased with Locale.US so the key does not change with the device language.
        String countryParam = locale.getCountry().toLowerCase(Locale.US);
        // An empty country maps to "unknown", so a category can still be found without a country.
        if (countryParam.length() == 0) {
            countryParam = "unknown";
        }
        // Key looks like "<categoryId>_<country>_<kind>", e.g. "news_us_audio".
        String key = categoryId + "_" + countryParam + "_" + contentKind.toString().toLowerCase(Locale.US);
        String sectionId = CommonUtils.getString(sections, key, null);
        FlipLog.log(FlipLog.Level.DEBUG, "Found section for API lib [Key: %s] [result: %s]", key, sectionId);
        return sectionId;
    }
}
