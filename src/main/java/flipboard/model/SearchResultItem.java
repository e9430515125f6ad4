/*
 * Search result model holding title, category weights, feed type, image and verification data; the
 * feed type helpers compare against the class's feed type strings.
 */
package flipboard.model;

public class SearchResultItem {
    /**
     * These are static but not final, so the helpers read whatever value they hold at call time.
     */
    public static String FEED_TYPE_PROFILE = "profile";
    public static String FEED_TYPE_MAGAZINE = "magazine";
    public static String FEED_TYPE_TOPIC = "topic";
    public static String FEED_TYPE_KEYWORD_SEARCH = "keyword_search";
    public static String FEED_TYPE_STORY = "story";
    public String service;
    public String title;
    public String titleSuffix;
    public String description;
    public String category;
    public String categoryTitle;
    public float categoryWeight;
    public String categoryList;
    public float categoryListWeight;
    public String feedType;
    public String customizationType;
    public String magazineAuthor;
    public String imageURL;
    public boolean isFavicon;
    public Object remoteid;
    public String userid;
    public String verifiedType;
    public boolean verified;
    public String metricsDisplay;

    public boolean isMagazine() {
        // Calling equals on the constant keeps a null feedType false instead of throwing.
        return FEED_TYPE_MAGAZINE.equals(feedType);
    }

    public boolean isTopic() {
        return FEED_TYPE_TOPIC.equals(feedType);
    }
}
