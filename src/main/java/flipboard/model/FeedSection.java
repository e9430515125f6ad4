/*
 * Plain data model for a feed section read from JSON, describing its source, owner, magazine
 * settings, masthead images, author details and subsections; getImage is its only behavior.
 */
package flipboard.model;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class FeedSection {
    public String sourceURL;
    public String title;
    public String description;
    public String type;
    public String feedType;
    public String service;
    public String userid;
    /**
     * Maps the JSON key "private", a reserved word in Java.
     */
    @SerializedName("private")
    public boolean _private;
    public String remoteid;
    public String partnerId;
    public String socialId;
    public boolean enumerated;
    public Image image;
    public boolean dynamicFeed;
    public int itemCount;
    public Note reason;
    public Note reasonSimple;
    public String verifiedType;

    public Image brick; // preprocessed icon for service feeds
    public Author author;
    public boolean videoIcon;
    public String boardId;
    /**
     * Both default to true, so a section can be added and shared unless the data sets them to
     * false.
     */
    public boolean canAddToFlipboard = true;
    public boolean canShare = true;
    public String magazineTarget;
    public String flipboard;
    public boolean isMember = false;
    /**
     * Search rank position. -1 means not ranked.
     */
    public int proximityRank = -1;

    /**
     * Magazine-only settings; they keep Java defaults for sections that are not magazines unless
     * the data supplies values.
     */
    public String magazineVisibility;
    public String magazineFederatedName;
    public boolean magazineContributorsCanInviteOthers;
    public boolean magazineBellNotificationsEnabled;
    public Image mastheadLogoLight;
    public Image mastheadLogoDark;
    public String authorDisplayName;
    public String authorDescription;
    public String authorURL;
    public String authorUsername;
    public boolean isBlockingAuthor;
    /**
     * Subsections as topic entries; left null when nothing assigns them.
     */
    public List<TopicInfo> subsections;
    public AdHints adhints;
    public String campaignTarget;
    public String inviteMessage;
    public int followers;
    public String joinTarget;
    public String contentService;
    public Image authorImage;
    public Image mastheadAvatarImageLight;
    public Image tileImage;
    public Author sponsoredAuthor;
    public String noContentDisplayStyle;
    /** A magazine's contributors, each with its name, picture and profile link. */
    public List<Commentary> contributors;
    /** A profile's owner: the header's username, bio and picture. */
    public FeedSectionLink profileSectionLink;


    /**
     * Returns null when there is no image object instead of throwing; otherwise returns whatever
     * Image.getImage gives.
     */
    public String getImage() {
        return image != null ? image.getImage() : null;
    }
}
