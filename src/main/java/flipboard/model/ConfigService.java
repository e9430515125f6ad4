package flipboard.model;

import app.math.CommonUtils;

import flipboard.service.FlipboardManager;

import java.util.List;

/**
 * Represents an individual content service
 */
@SuppressWarnings("WeakerAccess")
public class ConfigService extends ContentDrawerListItemBase implements Cloneable {
    public static final String AUTHENTICATION_USERNAME_KEY_DEFAULT = "username";
    public static final String AUTHENTICATION_MODE_NATIVE = "native";
    private static final int DEFAULT_LOGIN_WINDOW_SIZE = 500;
    public String id;
    public String displayName;
    public String displayNameKey;
    public String icon32URL;
    public String icon48URL;
    public String icon64URL;
    public String icon96URL;
    public String icon128URL;
    public String icon64OpaqueURL;
    public String icon16URL;
    public String icon24URL;

    public String likeIconStyle;

    public String likeActionType;

    public String iconAttributionGrayURL;

    public String minAndroidVersion;
    public List<String> contentDomainURLs;
    public boolean canRead = true;
    public boolean showSignIn = true;
    public String authenticationMode;
    public String authenticationUserNameKey;
    public String authenticationEndPoint;
    /**
     * Login window sizes default to 500 each and apply only when the service does not send its own
     * values.
     */
    public int loginPageTabletPortraitWidth = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletPortraitHeight = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletLandscapeWidth = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletLandscapeHeight = DEFAULT_LOGIN_WINDOW_SIZE;
    public boolean hideLikesInSocialCard;

    /**
     * key to lookup Service-specifc sign in string
     */
    public String tocSignInTextKey;
    /**
     * key to lookup plural string; e.g., "tweets" for twitter
     */
    public String pluralShareItemStringKey;
    /**
     * key to lookup singular form of plural string; e.g., "tweet" for twitter
     */
    public String singularShareItemStringKey;
    public String pluralShareTargetDisplayNameKey;
    public String shareIconStyle;
    /**
     * past tense; e.g., "tweeted"
     */
    public String pastTenseShareAlertTitleKey;
    /**
     * Placeholder text in the alert
     */
    public String shareItemPlaceholderStringKey;
    /**
     * when true, indicates we should support the sharing view allowing multiple sharing targets to be selected
     */
    public boolean supportsMultipleSelectedShareTargets;
    /**
     * when true, indicates this service can specify some set of targets supported when a user wishes to share something
     */
    public boolean supportsShareTargets;
    /**
     * when true, indicates we should surface unread count for this type
     */
    public boolean supportsUnreadCounts;
    /**
     * if present, indicates the image URL that should be used as the verified mark for authors of this type
     */
    public String verifiedImageURL;
    /**
     * some services may have an alternate color to use to show item in TOC
     */
    public String tocServiceTileColor;
    /**
     * when present, method to call on ConfigService to grab subsections for this service
     */
    public String subsectionMethodName;

    /**
     * Returns a shallow copy, so list fields such as contentDomainURLs are shared with the source.
     * Returns null only if cloning is refused.
     */
    public ConfigService copy() {
        try {
            return (ConfigService) clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * A literal displayName wins; otherwise the key is resolved through the manager's dynamic
     * strings, which may give null.
     */
    public String displayName() {
        // Direct name has precedence over localized name
        if (displayName != null) {
            return displayName;
        }
        return FlipboardManager.getInstance().getDynamicString(displayNameKey);
    }

    @Override
    public String getName() {
        if (title != null) {
            return title;
        }
        String name = displayName();
        if (name != null) {
            return name;
        }
        return CommonUtils.capitalize(id);
    }

    @Override
    public boolean isFolder() {
        // Always a folder, even though getChildren is not overridden here and so returns null.
        return true;
    }

    @Override
    public String getIcon() {
        if (icon != null) {
            return icon;
        } else if (icon128URL != null) {
            return icon128URL;
        } else if (icon96URL != null) {
            return icon96URL;
        } else if (icon64URL != null) {
            return icon64URL;
        } else if (icon48URL != null) {
            return icon48URL;
        } else if (icon32URL != null) {
            return icon32URL;
        } else if (icon24URL != null) {
            return icon24URL;
        } else if (icon16URL != null) {
            return icon16URL;
        } else {
            return null;
        }
    }

    @Override
    public int getItemType() {
        // Drawer item type id for a service entry.
        return 5;
    }

    /**
     * (proxy method to expose sign in text for a ConfigService), use key input to get localized string
     */
    public String tocSignInText() {
        return FlipboardManager.getInstance().getDynamicString(tocSignInTextKey);
    }

    /**
     * (proxy method to expose plural share item string for a ConfigService), use key input to get localized string
     */
    public String pluralShareItemString() {
        return FlipboardManager.getInstance().getDynamicString(pluralShareItemStringKey);
    }

    /**
     * (proxy method to expose singular share item string for a ConfigService), use key input to get localized string
     */
    public String singularShareItemString() {
        return FlipboardManager.getInstance().getDynamicString(singularShareItemStringKey);
    }

    /**
     * (proxy method to expose plural share target display name string for a ConfigService), use key input to get localized string
     */
    public String pluralShareTargetDisplayName() {
        return FlipboardManager.getInstance().getDynamicString(pluralShareTargetDisplayNameKey);
    }

    /**
     * (proxy method to expose past tense of share item string for a ConfigService), use key input to get localized string
     */
    public String pastTenseShareAlertTitle() {
        return FlipboardManager.getInstance().getDynamicString(pastTenseShareAlertTitleKey);
    }

    /**
     * (proxy method to expose placeholder text for a ConfigService), use key input to get localized string
     */
    public String shareItemPlaceholderString() {
        return FlipboardManager.getInstance().getDynamicString(shareItemPlaceholderStringKey);
    }

    /**
     * @return verifiedImageURL if service specifies otherwise, the default image URL
     */
    public String getVerifiedImageURLOrDefault() {
        // Falls back to a fixed verified-mark image when the service supplies none.
        return verifiedImageURL != null ? verifiedImageURL :
                "https://cdn.app.example/serviceIcons/twitter-verified-small.png";
    }
}
