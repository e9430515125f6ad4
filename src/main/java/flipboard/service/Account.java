/*
 * Wraps a UserService record for a linked account on another service, together with a Meta object
 * of per-account settings. It exposes these through fixed LabeledValue and ContentDrawerListItem
 * answers. The database constructor rebuilds an account either from JSON blobs or from older
 * separate columns, and converts older rows by calling save. save hands the account to its owning
 * UserSession through postAsync. Equality and hashing use only the UserService and the Meta.
 */
package flipboard.service;

import app.math.CommonUtils;
import app.math.StringFormatter;

import flipboard.json.Json;
import flipboard.json.JsonObject2;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.Cookie;
import flipboard.model.UserService;

import java.util.List;
import java.util.Map;

/**
 * Represents a link to another social networking account.
 */
public class Account implements LabeledValue, ContentDrawerListItem {

    /**
     * Owning session; save passes this account to it through sessionOf.
     */
    private final UserSession userService;

    /**
     * Row id read from the database column "id"; it stays 0 until set. getIndex and
     * getAccountNumber both return it.
     */
    private int accountId;
    private UserService accountStore;
    /**
     * Despite its name, this holds the Meta settings; getCookies reads cookies from the
     * UserService instead.
     */
    Meta cookies = new Meta();

    public Account(UserSession userService, UserService account) {
        this.userService = userService;
        this.accountStore = account;
    }

    static UserSession sessionOf(Account account) {
        return account.userService;
    }

    @Override
    public String getLabel() {
        return "accounts";
    }

    @Override
    public int getIndex() {
        return accountId;
    }

    @Override
    public boolean canEdit() {
        return true;
    }

    public List<Cookie> getCookies() {
        return accountStore.getCookies();
    }

    public String getEmail() {
        return accountStore.getEmail();
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof Account) {
            Account account = (Account) object;
            // accountId and the session are ignored. Two accounts are equal when their UserService
            // objects are equal and their Meta objects compare equal null-safely.
            return accountStore.equals(account.accountStore) && CommonUtils.equalsNullable(cookies, account.cookies);
        }
        return false;
    }

    /**
     * Settings stored as JSON per account. equals and hashCode look only at selectedShareTargets.
     */
    public static class Meta extends JsonObject2 {
        public Map<String, Object> selectedShareTargets;

        /**
         * save sets this true, and it is reset once the posted saveAccount call returns.
         */
        transient boolean modified;

        @Override
        public boolean equals(Object object) {
            if (object instanceof Meta) {
                Meta meta = (Meta) object;
                return CommonUtils.equalsNullable(meta.selectedShareTargets, selectedShareTargets);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Based only on selectedShareTargets, matching equals.
            return 79 * 7 + (selectedShareTargets != null ? selectedShareTargets.hashCode() : 0);
        }
    }

    public int getAccountNumber() {
        return accountId;
    }

    public String getProfileImageUrl() {
        return accountStore.getProfileImageUrl();
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        // An account is a leaf in the content drawer.
        return null;
    }

    @Override
    public String getDescription() {
        return accountStore.getScreenname();
    }

    @Override
    public String getIcon() {
        return accountStore.getProfileImageUrl();
    }

    @Override
    public int getItemType() {
        return 2;
    }

    @Override
    public String getName() {
        return accountStore.getName();
    }

    @Override
    public String getService() {
        return accountStore.getService();
    }

    @Override
    public String getTitle() {
        return accountStore.getName();
    }

    @Override
    public String getTitleSuffix() {
        return null;
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }

    public Meta getMeta() {
        return cookies;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, keeping equal accounts at equal
        // hashes.
        return 41 * (41 * 5 + (accountStore != null ? accountStore.hashCode() : 0)) + (cookies != null ? cookies.hashCode() : 0);
    }

    @Override
    public boolean hideImageURL() {
        return false;
    }

    /**
     * Does nothing; isInvisible always reports false.
     */
    @Override
    public void setIsInvisible(boolean isInvisible) {

    }

    public String getScreenName() {
        return accountStore.getScreenname();
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public boolean isFolder() {
        return false;
    }

    @Override
    public boolean isInvisible() {
        return false;
    }

    @Override
    public boolean isVerified() {
        return false;
    }


    public String getUserId() {
        // Returns the same value as getServiceId.
        return accountStore.getUserid();
    }

    /** The user's id on the account's service. */
    public String getServiceId() {
        return accountStore.getUserid();
    }

    /** Who the account belongs to: its service and the user's id there ("twitter:1234"). */
    public String getIdentityString() {
        return accountStore.getService() + ":" + accountStore.getUserid();
    }

    @Override
    public void setTitle(String title) {
        // The title comes from the UserService name; use setName to change it.
        throw new RuntimeException("Cannot set title on an account!");
    }

    @Override
    public String toString() {
        return StringFormatter.format("Account[%s:%s: %s: meta=%s]", accountStore.getService(), accountStore.getUserid(), accountStore.getScreenname(), cookies);
    }

    public UserService getUserService() {
        return accountStore;
    }

    public String getAccountKey() {
        // Same "service:userid" form as getIdentityString.
        return accountStore.getService() + ":" + accountStore.getUserid();
    }

    public void save() {
        // The flag is set before posting, so it reads true until the session's save has run.
        cookies.modified = true;
        FlipboardManager.getInstance().postAsync(new Runnable() {
            @Override
            public void run() {
                Account.sessionOf(Account.this).saveAccount(Account.this);
                cookies.modified = false;
            }
        });
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.accountStore.setProfileImageUrl(profileImageUrl);
    }

    public void setMeta(Meta meta) {
        this.cookies = meta;
    }

    public void setName(String name) {
        this.accountStore.setName(name);
    }

    public void setScreenName(String screenname) {
        this.accountStore.setScreenname(screenname);
    }

    public Account(UserSession userService, DatabaseHandler cursor) {
        // The delegated constructor stores a null UserService, which the steps below fill in.
        this(userService, (UserService) null);
        accountId = cursor.getInt("id");
        byte[] descriptorBytes = cursor.getBlob("descriptor");
        // A non-null descriptor blob marks a row in JSON form. If there is no blob, or the JSON
        // parses to null, the UserService is built from the separate columns.
        boolean migrated = descriptorBytes != null;
        if (migrated) {
            accountStore = Json.fromBytesAs(descriptorBytes, UserService.class);
        }
        if (accountStore == null) {
            accountStore = new UserService(
                    cursor.getString("email"),
                    cursor.getString("name"),
                    cursor.getString("profile"),
                    null,
                    cursor.getString("screenName"),
                    cursor.getString("service"),
                    cursor.getString("serviceId"),
                    false, 0L, null, null, null, null);
        }
        byte[] metaBytes = cursor.getBlob("metaData");
        // JSON rows parse metaData as Meta, and a missing blob keeps the default empty Meta. Other
        // rows read metaData through ItemMetadata, copy only selectedShareTargets, then call save
        // so the session writes the account back.
        if (migrated) {
            if (metaBytes != null) {
                cookies = Json.fromBytesAs(metaBytes, Meta.class);
            }
        } else {
            // This local shadows the field of the same name; this.cookies below is the Meta field.
            ItemMetadata cookies = new ItemMetadata(this);
            cookies.setMetadata(metaBytes);
            this.cookies.selectedShareTargets = cookies.getMetadataValue("selectedShareTargets");
            save();
        }
    }
}
