/*
 * Push notification payload whose group type decides the shown text: the followed and shared types
 * get a formatted string with the actor's name, and any other type shows the alert. The title
 * falls back to the app name when empty, and an actor can be checked against the user's muted
 * authors.
 */
package flipboard.model;

import android.content.Context;
import android.text.TextUtils;

import flipboard.core.R;
import flipboard.json.JsonObject2;
import flipboard.service.FlipboardManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class NotificationMessage extends JsonObject2 {

	public static final String FALLBACK_ALERT_STRING = "App Notification";

	/**
	 * Initialized to a fallback text, which is what messages of unknown group type display unless
	 * it is replaced.
	 */
	public String alert = FALLBACK_ALERT_STRING;
	/**
	 * Created non-null so group.type can be read on a fresh instance.
	 */
	public Group group = new Group();

	public String smallImage;
	public String largeImage;

	public String uid;
	public String actionURL;

	public String serviceMsgId;

	public String title;
	public String ignoreUid;

	public long dateSent;
	public long expireAt;

	public String flab_experiment_id;
	public String flab_cell_id;
	public String usage_event_type;

	public String getContentText(Context context) {
		String contentText;
		// isOfKnownType admits only the followed and shared types; every other type, including
		// null, returns the alert text unchanged.
		if (isOfKnownType()) {
			switch (group.type) {
				case Group.GROUP_TYPE_FOLLOWED:
					contentText = context.getString(R.string.notification_title_followed, group.actor.name);
					break;
				case Group.GROUP_TYPE_SHARED:
					contentText = context.getString(R.string.notification_title_shared, group.actor.name);
					break;
				case Group.GROUP_TYPE_ADDED_POST:
					Group.Magazine magazine = group.magazine;
					contentText = magazine == null ? alert :
							context.getString(R.string.notification_title_added_post, group.actor.name, magazine.magazineText);
					break;
				default:
					contentText = null;
			}
		} else {
			contentText = alert;
		}

		return contentText;
	}

	public String getContentTitle(Context context) {
		// A null or empty title gives the app title string.
		return TextUtils.isEmpty(title) ? context.getString(R.string.flipboard_app_title) : title;
	}

	public boolean isOfKnownType() {
		// List.contains is null-safe, so a missing type returns false.
		return Arrays.asList(Group.GROUP_TYPE_FOLLOWED, Group.GROUP_TYPE_SHARED).contains(group.type);
	}

	/**
	 * Notification group: its type string plus the actor and magazine it refers to; the constants
	 * list type values the code can meet.
	 */
	public static class Group extends JsonObject2 {
		public static final String GROUP_TYPE_FOLLOWED = "followedYou";
		public static final String GROUP_TYPE_SHARED = "sharedWithYou";
		public static final String GROUP_TYPE_COMMENTED_YOUR_POST = "commentedYourPost";
		public static final String GROUP_TYPE_COMMENTED_POST_YOU_COMMENTED = "commentedPostYouCommented";
		public static final String GROUP_TYPE_ACTIVITY_PUB_MENTION = "meldetorMention";
		public static final String GROUP_TYPE_ACTIVITY_PUB_REPLY_DIRECT = "meldetorDirectReply";
		public static final String GROUP_TYPE_ACTIVITY_PUB_REPLY_THREAD = "meldetorThreadReply";
		public static final String GROUP_TYPE_ADDED_POST = "addedPost";
		// the list is not exhaustive

		public String type;
		public Actor actor;
		public Magazine magazine;

		public static class Actor extends JsonObject2 {
			public String name;
			public String image;
			public long uid;

			public boolean isMuted() {
				// Converts the numeric uid to its decimal text, so 42 becomes "42", before asking
				// the user session whether that author is muted.
				return FlipboardManager.getInstance().getUser().isAuthorMuted(String.valueOf(uid));
			}
		}

		public static class Magazine extends JsonObject2 {
			public String magazineId;
			public String magazineText;
		}

		/**
		 * Notification group types.
		 */
		@Retention(RetentionPolicy.SOURCE)
		public @interface GroupType {
		}
	}
}
