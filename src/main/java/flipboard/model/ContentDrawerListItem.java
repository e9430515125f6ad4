/*
 * The common contract of every content drawer row. It lets one list and one adapter hold headers,
 * sections, folders, services and switches side by side. Each row is asked for its type, text,
 * icon and state through the same calls.
 */
package flipboard.model;

import java.util.List;

/**
 * An entry of the content drawer lists (services, accounts, folders, sections, switches). The
 * adapter picks the row layout from {@link #getItemType()}.
 */
public interface ContentDrawerListItem {

    /** The row kind the drawer adapter lays out (account, folder, service, switch ...). */
    int getItemType();

    boolean canEdit();

    /** The entries inside a folder; null for anything that is not one. */
    List<ContentDrawerListItem> getChildren();

    String getDescription();

    String getIcon();

    String getName();

    String getService();

    String getTitle();

    void setTitle(String title);

    /** Text shown after the title, or null. */
    String getTitleSuffix();

    int getUnreadCount();

    boolean hideImageURL();

    boolean isDisabled();

    boolean isFolder();

    boolean isInvisible();

    /**
     * Changes what isInvisible returns from then on.
     */
    void setIsInvisible(boolean invisible);

    boolean isVerified();
}
