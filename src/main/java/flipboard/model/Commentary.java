/*
 * Model for a commentary entry such as a like, with author details, linked sections and nested
 * referring entries. create fills a new entry from the given author fields, builds an Image from
 * imageURL with the other arguments null, zero or true, and stamps the current time.
 */
package flipboard.model;

import java.util.List;

public class Commentary {
    public static final String LIKE = "like";
    public String id;
    public String type;
    public List<FeedSectionLink> sectionLinks;
    public String text;
    public String sourceURL;
    public long dateCreated;
    public String authorUsername;
    public String authorDisplayName;
    public String authorDescription;
    public Image authorImage;
    public String service;
    public String userid;
    public boolean hidden;
    public List<Commentary> referredByItems;
    public int commentCount; // number of comments attached to this like

    public static Commentary create(String type, String service, String id, String username, String displayName, String imageURL) {
        Commentary c = new Commentary();
        c.type = type;
        c.service = service;
        c.userid = id;
        c.authorUsername = username;
        c.authorDisplayName = displayName;
        c.authorImage = new Image(null, imageURL, null, null, null, null, 0, 0, null, null, null, true);
        // Stored in seconds since the epoch, not milliseconds, because the millisecond clock is
        // divided by 1000.
        c.dateCreated = System.currentTimeMillis() / 1000L;
        return c;
    }

    /**
     * Returns the first linked section that reports itself as the author's, or null when the list
     * is null or none match.
     */
    public FeedSectionLink findAuthorSectionLink() {
        if (sectionLinks != null) {
            for (FeedSectionLink l : sectionLinks) {
                if (l.isAuthor()) {
                    return l;
                }
            }
        }
        return null;
    }

    public boolean isLike() {
        // Comparing from the constant keeps a null type returning false.
        return LIKE.equals(type);
    }
}
