/*
 * Models the user's saved state: hidden URLs, muted authors and source domains, push-notification
 * settings and TOC sections, stored under state.data. The mutating methods update those lists and
 * set the transient modified flag when something changed. The copy constructors start a new state
 * from a previous one, copying its lists so the two do not share them, and make sure the
 * hidden-URL and muted-author lists exist. TargetAuthor and MutedAuthor define author identity:
 * the same service plus the same ID or username.
 */
package flipboard.model;

import app.math.CommonUtils;

import androidx.collection.ArrayMap;

import flipboard.json.JsonObject2;
import flipboard.json.HasUnknownElements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserState extends FlapObjectResult {
    static final String USER = "user";
    /**
     * Returned by getRevision when no revision string is present.
     */
    public static final int INITIAL_REVISION = -1;

    public String type = USER;
    public long userid;
    public String revision;
    public State state;
    public UserStatistics statistics;
    /**
     * Transient change marker. It is set by the hide, mute, unmute and push-setting methods, but
     * not by addSection.
     */
    public transient boolean modified;

    // Restore from primary user state
    public UserState(UserInfo userInfo) {
        // Requires the effective UserInfo to have a non-null, non-empty states list, and uses its
        // first entry. userid is left at 0.
        this.state = userInfo.get().states.get(0);
    }

    public UserState() {
    }

    // Build a state for the given user, copying the data of the previous state if there is one.
    public UserState(long userid, UserState previousState) {
        this.userid = userid;
        // A null previous state yields a fresh State with empty hidden-URL, muted-author and TOC
        // lists.
        this.state = new State(previousState == null ? null : previousState.state);
    }

    public int getRevision() {
        // Requires state to be non-null; see State.getRevision for parsing.
        return state.getRevision();
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        if (state.data != null) {
            // Returns a copy, so editing the result does not change the stored settings; call
            // setPushNotificationSettings to store changes.
            return state.data.getPushNotificationSettings();
        }
        return null;
    }

    /**
     * returns true if the url was added to the hidden list, false if there is no hidden list
     */
    public boolean addHiddenURL(String url) {
        // Requires state and state.data to be non-null. Returns false both when the list is
        // missing and when List.add reports no change.
        List<String> hiddenURLStrings = state.data.hiddenURLStrings;
        if (hiddenURLStrings != null) {
            if (hiddenURLStrings.add(url)) {
                modified = true;
                return true;
            }
        }
        return false;
    }

    public boolean isHiddenURL(String url) {
        if (state != null && state.data != null) {
            List<String> hiddenURLStrings = state.data.hiddenURLStrings;
            return hiddenURLStrings != null && hiddenURLStrings.contains(url);
        }
        return false;
    }

    /**
     * returns true if any author was muted, or false if none were (already muted or missing values)
     */
    public boolean muteAuthors(List<MutedAuthor> mutedAuthors) {
        // Example: three requests, one with no serviceName, one equal to an author already muted
        // and one new, give mutedCount 1, so modified becomes true. Matching uses
        // MutedAuthor.equals, so service and username compare ignoring spaces and case.
        int mutedCount = 0;
        for (MutedAuthor mutedAuthor : mutedAuthors) {
            // skip mute requests that are missing needed values or are already muted
            if ((mutedAuthor.authorID == null && mutedAuthor.authorUsername == null) ||
                    mutedAuthor.serviceName == null || this.state.data.getMutedAuthors().contains(mutedAuthor)) {
                continue;
            }
            this.state.data.getMutedAuthors().add(mutedAuthor);
            mutedCount += 1;
        }
        // modified is assigned, not combined, so it reflects only this call.
        modified = (mutedCount > 0);
        return modified;
    }

    /**
     * returns true if the user was un-muted, or false if they were not muted before
     */
    public boolean unmuteAuthors(List<MutedAuthor> unmuteAuthors) {
        int unmutedCount = 0;
        // With no muted list nothing is removed and the result is false. Each request removes only
        // the first equal entry.
        if (state.data.mutedAuthors != null) {
            for (MutedAuthor mutedAuthor : unmuteAuthors) {
                if (state.data.mutedAuthors.remove(mutedAuthor)) {
                    unmutedCount += 1;
                }
            }
        }

        modified = (unmutedCount > 0);
        return modified;
    }

    public boolean isAuthorMuted(MutedAuthor author) {
        // Null-safe at every level and never creates the muted list, unlike Data.getMutedAuthors.
        return state != null && state.data != null && state.data.mutedAuthors != null && state.data.mutedAuthors.contains(author);
    }

    public void setPushNotificationSettings(Map<String, Boolean> settings) {
        // Quietly does nothing when there is no state or data, and modified is then left
        // unchanged.
        if (state != null && state.data != null) {
            state.data.pushNotificationSettings = settings;
            modified = true;
        }
    }

    public void addSection(TocSection section) {
        // Requires tocSections to be non-null. The State(State) constructor always sets it, but a
        // default-constructed State does not.
        state.data.tocSections.add(section);
    }

    public boolean empty() {
        return state == null;
    }

    public static class State extends JsonObject2 {
        public String type;
        public long dateModified;
        public String revision;
        public Data data;
        public boolean unmodified;

        public State() {
        }

        /**
         * Copies the previous state's type, date and revision. The hidden-URL, muted-author,
         * muted-domain and unknown-element collections are copied into new instances.
         * pushNotificationSettings is the same map object, not a copy. tocSections is never copied
         * and always starts empty.
         */
        public State(State previousState) {
            this.data = new Data();

            if (previousState != null) {
                type = previousState.type;
                dateModified = previousState.dateModified;
                revision = previousState.revision;

                // Copy previous data
                if (previousState.data != null) {
                    if (previousState.data.hiddenURLStrings != null) {
                        this.data.hiddenURLStrings = new ArrayList<String>(previousState.data.hiddenURLStrings);
                    }
                    if (previousState.data.mutedAuthors != null) {
                        this.data.mutedAuthors = new ArrayList<MutedAuthor>(previousState.data.mutedAuthors);
                    }
                    this.data.mutedSourceDomains = new ArrayList<String>(previousState.data.mutedSourceDomains);
                    this.data.pushNotificationSettings = previousState.data.pushNotificationSettings;
                    this.data.prominenceOverrideType = previousState.data.prominenceOverrideType;
                    if (previousState.data._more != null) {
                        this.data._more = new ArrayMap<>();
                        this.data._more.putAll(previousState.data._more);
                    }
                    this.data.rateMeReply = previousState.data.rateMeReply;
                }
            }

            // Make sure empty lists exist
            if (this.data.hiddenURLStrings == null) {
                this.data.hiddenURLStrings = new ArrayList<String>();
            }
            if (this.data.mutedAuthors == null) {
                this.data.mutedAuthors = new ArrayList<MutedAuthor>();
            }
            this.data.tocSections = new ArrayList<TocSection>();
        }

        public int getMuteCount() {
            int muteCount = 0;
            if (this.data != null) {
                if (this.data.mutedAuthors != null) {
                    muteCount += this.data.mutedAuthors.size();
                }
                // Relies on mutedSourceDomains being non-null, which holds for its field default.
                muteCount += this.data.mutedSourceDomains.size();
            }
            return muteCount;
        }

        public int getRevision() {
            // Parses the revision string as a decimal int, for example "12" gives 12; a
            // non-numeric string throws NumberFormatException.
            return revision == null ? INITIAL_REVISION : Integer.parseInt(revision);
        }
    }

    public static class Data extends JsonObject2 implements HasUnknownElements {
        public List<String> hiddenURLStrings;
        public List<MutedAuthor> mutedAuthors;
        public List<String> mutedSourceDomains = new ArrayList<>();
        public Map<String, Boolean> pushNotificationSettings;
        public String rateMeReply;
        public String prominenceOverrideType;
        public Map<String, Object> _more;

        /**
         * Builds a fresh ArrayMap on every call, empty when no settings are stored.
         */
        Map<String, Boolean> getPushNotificationSettings() {

            Map<String, Boolean> result;

            // return a copy of the settings, or an empty map when none are set
            if (pushNotificationSettings == null) {
                result = new ArrayMap<>();
            } else {
                result = new ArrayMap<>();
                result.putAll(pushNotificationSettings);
            }

            return result;
        }

        /**
         * Creates and stores the list on first access, so callers can add to the result directly;
         * muteAuthors relies on this.
         */
        public List<MutedAuthor> getMutedAuthors() {
            if (mutedAuthors == null) {
                mutedAuthors = new ArrayList<>();
            }
            return mutedAuthors;
        }

        public List<TocSection> tocSections;

        /**
         * Exposes _more under the HasUnknownElements interface; State(State) copies this map into
         * a new ArrayMap.
         */
        @Override
        public Map<String, Object> getUnknownElements() {
            return _more;
        }

        @Override
        public void setUnknownElements(Map<String, Object> unknownFields) {
            this._more = unknownFields;
        }
    }

    public static class TargetAuthor extends JsonObject2 {
        public String authorID;
        public String serviceName;
        public String authorUsername;
        public String authorDisplayName;

        /**
         * Two authors are equal only when both service names are non-null and equal ignoring
         * spaces and case. Then either both IDs are non-null and exactly equal, or both usernames
         * are non-null and equal ignoring spaces and case. For example, same service with
         * different IDs but matching usernames is still equal.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof TargetAuthor) {
                TargetAuthor authorToCompare = (TargetAuthor) o;
                if (authorToCompare.serviceName != null && serviceName != null
                        && CommonUtils.equalsIgnoreSpacesAndCase(authorToCompare.serviceName, serviceName)) {
                    if (authorToCompare.authorID != null
                            && authorID != null
                            && authorToCompare.authorID.equals(authorID)) {
                        return true;
                    } else if (authorToCompare.authorUsername != null
                            && authorUsername != null
                            && CommonUtils.equalsIgnoreSpacesAndCase(authorToCompare.authorUsername, authorUsername)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public static class MutedAuthor extends TargetAuthor implements HasUnknownElements {
        public Map<String, Object> _more;

        @Override
        public Map<String, Object> getUnknownElements() {
            return _more;
        }

        @Override
        public void setUnknownElements(Map<String, Object> unknownFields) {
            this._more = unknownFields;
        }

        /**
         * Uses the same rule as TargetAuthor.equals, but only another MutedAuthor can match; _more
         * is not compared.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof MutedAuthor) {
                TargetAuthor authorToCompare = (MutedAuthor) o;
                if (authorToCompare.serviceName != null && serviceName != null
                        && CommonUtils.equalsIgnoreSpacesAndCase(authorToCompare.serviceName, serviceName)) {
                    if (authorToCompare.authorID != null
                            && authorID != null
                            && authorToCompare.authorID.equals(authorID)) {
                        return true;
                    } else if (authorToCompare.authorUsername != null
                            && authorUsername != null
                            && CommonUtils.equalsIgnoreSpacesAndCase(authorToCompare.authorUsername, authorUsername)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
