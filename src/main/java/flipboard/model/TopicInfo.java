/*
 * Describes a topic, magazine or other feed section that can be offered for following. It can be
 * built from several section types, each constructor copying the shared identity fields. equals
 * and hashCode use the same set of fields, so instances can serve as set or map keys. The isTopic
 * and isMagazine checks exclude the search entry even when its feedType matches.
 */
package flipboard.model;

import flipboard.json.JsonObject2;

import java.util.Objects;

import java.util.List;

public class TopicInfo extends JsonObject2 {
    public static final String CUSTOMIZATION_TYPE_NONE = "none";
    public String title;
    public String remoteid;
    public String feedType;
    /**
     * Starts at -1 and takes part in equals and hashCode, so an instance whose count was never set
     * differs from one with 0 followers.
     */
    public long followers = -1;
    public String followersFormatted = "";
    public boolean preselect;
    public String socialId;
    public List<TopicInfo> children;
    public List<TopicInfo> subsections;
    /**
     * Transient, and also left out of equals and hashCode, so selection state never affects
     * equality.
     */
    public transient boolean isSelected;
    public transient boolean isFromBranch = false;
    public String customizationType;
    public String author;
    public String service;
    public Image tileImage;

    public TopicInfo() {
    }

    /**
     * feedType and service are set to null explicitly; this is the only constructor that sets
     * isFromBranch.
     */
    public TopicInfo(String remoteid, String title, boolean isFromBranch) {
        this.remoteid = remoteid;
        this.title = title;
        this.feedType = null;
        this.service = null;
        this.isFromBranch = isFromBranch;
    }

    public TopicInfo(String remoteid, String title, String service, String feedType) {
        this.remoteid = remoteid;
        this.title = title;
        this.feedType = feedType;
        this.service = service;
    }

    public TopicInfo(FeedSectionLink section) {
        this.service = section.service;
        this.title = section.title;
        this.remoteid = section.remoteid;
        this.feedType = section.feedType;
    }

    public TopicInfo(TocSection section) {
        this.service = section.getService();
        this.title = section.getTitle();
        this.remoteid = section.getRemoteid();
        this.feedType = section.getFeedType();
        this.tileImage = section.getImage();
    }

    public TopicInfo(FeedSection section) {
        this.service = section.service;
        this.title = section.title;
        this.remoteid = section.remoteid;
        this.feedType = section.feedType;
        // Reads section.author directly, so the section must have a non-null author or this throws
        // NullPointerException.
        this.author = section.author.authorDisplayName;
        this.tileImage = section.tileImage;
        this.socialId = section.socialId;
    }

    /**
     * Compares nine fields: followers, preselect, service, title, remoteid, feedType, children,
     * subsections and customizationType. socialId, author, tileImage, followersFormatted and the
     * transient flags are ignored. The exact class must match, so a subclass instance never equals
     * a plain TopicInfo.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TopicInfo topicInfo = (TopicInfo) o;
        return followers == topicInfo.followers &&
                preselect == topicInfo.preselect &&
                Objects.equals(service, topicInfo.service) &&
                Objects.equals(title, topicInfo.title) &&
                Objects.equals(remoteid, topicInfo.remoteid) &&
                Objects.equals(feedType, topicInfo.feedType) &&
                Objects.equals(children, topicInfo.children) &&
                Objects.equals(subsections, topicInfo.subsections) &&
                Objects.equals(customizationType, topicInfo.customizationType);
    }

    /**
     * Only the fixed remoteid "flipboard/search" counts as a quasi-topic.
     */
    public boolean isQuasiTopic() {
        return "flipboard/search".equals(remoteid);
    }

    public boolean isTopic() {
        // Requires feedType "topic" and that the entry is not the search quasi-topic.
        return "topic".equals(feedType) && !isQuasiTopic();
    }

    public boolean isMagazine() {
        return "magazine".equals(feedType) && !isQuasiTopic();
    }

    /**
     * Hashes exactly the fields compared in equals, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(service, title, remoteid, feedType, followers, children, subsections, preselect,
                customizationType);
    }
}
