/*
 * Shows a promotional page box that urges sign-up, finding friends, adding a service or completing
 * a profile. setPagebox stores the sidebar group and its hints and sets the inherited item to the
 * hints' type string. bindItem uses that string to pick the button label, and onClick uses it to
 * choose the screen to open. Taps on the background or the action button are logged with the
 * section id captured in bind. This relies on setPagebox having run first, since both logging and
 * binding read the group and its hints.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.ads2.EventTracker;
import app.ads2.Navigation;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.EditProfileActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.TopicNavItemTwo;
import flipboard.core.AppResources;
import flipboard.gui.EducationModuleView;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ImageLoader;

public class PageboxItemView extends EducationModuleView<String>
		implements PageboxView, View.OnClickListener {
    /**
     * Captured in bind. It stays null, or keeps an earlier value, when bind gets a null section.
     */
    private String sectionId;
    private SidebarGroup.RenderHints renderHints;
    private SidebarGroup sidebarGroup;

    public PageboxItemView(Context context) {
        super(context);
    }

    @Override
    public boolean isFullBleedAllowed(int pageIndex) {
        return false;
    }

    @Override
    public FeedItem getItem() {
        // The page box is not backed by a feed item, so callers always get null.
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void bind(Section sidebarSection, Section section, FeedItem item) {
        // Only the section id is kept. The sidebar section and the item are ignored.
        if (section != null) {
            sectionId = section.getSectionId();
        }
    }

    @Override
    public boolean isFullBleed() {
        return false;
    }

    private void logPageboxTap() {
        // Reads renderHints and sidebarGroup, so it needs setPagebox to have run before any click.
        UsageEvent.create(UsageEvent.EventAction.pagebox_tap, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.display_style, renderHints.type)
                .set(UsageEvent.CommonEventData.type, sidebarGroup.usageType)
                .set(UsageEvent.CommonEventData.page_num, renderHints.pageIndex)
                .submit();
    }

    @Override
    protected void bindItem() {
        // Zero means no label: any other type keeps the action button's current text, while the
        // title, description, background and icon are still set.
        int bodyTextId = 0;
        switch (item) {
            case "pageboxFindFriends":
                bodyTextId = AppResources.string.edu_find_friends_button;
                break;
            case "pageboxCreateAccount":
                bodyTextId = AppResources.string.edu_create_an_account_button;
                break;
            case "pageboxAddService":
                bodyTextId = AppResources.string.edu_add_social_account_button;
                break;
            case "pageboxCompleteProfile":
                bodyTextId = AppResources.string.edit_profile;
                break;
        }
        titleView.setText(sidebarGroup.title);
        bodyView.setText(sidebarGroup.description);
        if (bodyTextId != 0) {
            actionButton.setText(bodyTextId);
        }
        ImageLoader.with(getContext())
                .load(renderHints.backgroundImage)
                .into(backgroundView);
        headerIcon.setImageResource(AppResources.drawable.ic_logo);
    }

    @Override
    public void onClick(View v) {
        // Nothing happens, and nothing is logged, until setPagebox has given the view a type.
        // Types outside the four cases are logged but open nothing.
        if (item != null) {
            logPageboxTap();
            FlipboardManager flipboardManager = FlipboardManager.getInstance();
            switch (item) {
                case "pageboxCreateAccount": {
                    // On TV devices account creation goes through EventTracker.open. Elsewhere it
                    // starts the account login flow from briefing with "pagebox" as the source.
                    if (flipboardManager.isTvDevice()) {
                        EventTracker.open(getContext(), "pagebox", "briefing_plus_pagebox_create_account_edu");
                    } else {
                        AccountLoginActivity.startFromBriefing(
                                getContext(),
                                false,
                                false,
                                "pagebox",
                                new TopicNavItemTwo(null)
                        );
                    }
                    break;
                }
                case "pageboxFindFriends": {
                    Navigation.openFindPeople(
                            getContext(),
                            flipboardManager.getUser().uid,
                            "pagebox"
                    );
                    break;
                }
                case "pageboxAddService": {
                    String title = getResources().getString(AppResources.string.connected_accounts);
                    Intent intent = GenericFragmentActivity.createIntent(
                            getContext(),
                            title,
                            2,
                            "pagebox"
                    );
                    getContext().startActivity(intent);
                    break;
                }
                case "pageboxCompleteProfile": {
                    Intent intent = new Intent(getContext(), EditProfileActivity.class);
                    getContext().startActivity(intent);
                    break;
                }
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The background image and the action button share this handler, so either tap logs and
        // navigates.
        backgroundView.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    @Override
    public void setPagebox(SidebarGroup group) {
        this.sidebarGroup = group;
        // The hints' type string becomes the inherited item that drives both the label chosen in
        // bindItem and the routing in onClick.
        this.renderHints = group.getPageboxHints();
        setItem(renderHints.type);
    }
}
