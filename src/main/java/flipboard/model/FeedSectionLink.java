/*
 * Link from a feed to another section, such as an author, magazine, profile or topic, carrying its
 * identity, imagery and author details. Two links are equal when type and remoteid both match
 * ignoring case, and getImage prefers the preprocessed URL over the image object.
 */
package flipboard.model;

import flipboard.json.JsonObject2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import com.google.gson.annotations.SerializedName;

public class FeedSectionLink extends JsonObject2 {
    public static final String TYPE_AUTHOR = "author";
    public static final String TYPE_MAGAZINE = "magazine";
    public static final String TYPE_PROFILE = "profile";
    public static final String TYPE_COMMUNITY = "community";
    public static final String TYPE_TOPIC = "topic";
    public static final String TYPE_SUBSECTION = "subsection";
    public static final String TYPE_LINK = "link";
    public static final String TYPE_BOARD = "board";
    public static final String TYPE_TEXT_LINK = "textLink";
    public static final String TYPE_MORE_STORIES = "moreStories";
    public static final String TYPE_MORE_STORIES_USER = "moreStoriesUser";
    public static final String LINK_TYPE_FEATURE = "feature";
    public String type;
    public String title;
    public String sourceURL;
    public String service;
    public String shortSummary;
    public String description;
    public String linkType;
    public String feedType;
    public String userID;
    public String remoteid;
    public String username;
    /**
     * Maps the JSON key "private", a Java keyword.
     */
    @SerializedName("private")
    public boolean _private;
    public Image image;
    public boolean apEnabled;
    public String imageURL; //preprocessed central link image
    public boolean inReplyToAuthor;
    public boolean isFollowingAuthor;
    public String authorDisplayName;
    public String authorUsername;
    public Image authorImage;
    public String subhead;
    public String verifiedType;
    public String referringText;
    public int[] referringTextLoc;
    public boolean canAddToFlipboard = true;
    public String topicTag;

    @Override
    public boolean equals(Object obj) {
        // The identity check comes first, so a link equals itself even when its type or remoteid
        // is null.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FeedSectionLink))
            return false;

        FeedSectionLink target = (FeedSectionLink) obj;
        // Requires a non-null type and remoteid on this side; a null on the other side makes
        // equalsIgnoreCase false. Example: type "Magazine" with remoteid "AB1" equals type
        // "magazine" with remoteid "ab1".
        return (type != null && remoteid != null
                && type.equalsIgnoreCase(target.type)
                && remoteid.equalsIgnoreCase(target.remoteid));
    }

    public String getImage() {
        // The preprocessed imageURL takes priority; the image object is consulted only when
        // imageURL is null.
        if (imageURL != null) {
            return imageURL;
        } else if (image != null) {
            return image.getImage();
        }
        return null;
    }

    public boolean isAuthor() {
        return isType(TYPE_AUTHOR);
    }

    public boolean isMagazine() {
        return isType(TYPE_MAGAZINE);
    }

    public boolean isProfile() {
        return isType(TYPE_PROFILE);
    }

    public boolean isTopic() {
        return isType(TYPE_TOPIC);
    }

    /**
     * Case-sensitive, unlike equals: a link typed "Magazine" fails isMagazine. A null type matches
     * nothing.
     */
    public boolean isType(String type) {
        return this.type != null && this.type.equals(type);
    }

    /**
     * Allowed type for content URL values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }
}
