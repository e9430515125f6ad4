/*
 * Shows one level of a service's content drawer as a list and lets the user sign out of that
 * service. The factory packs the service id, page key, title and a JSON-encoded section item into
 * the fragment arguments. onCreateView reads them and either fills the adapter from the decoded
 * item's children when there is no page key, or fetches the page through loadItems, which posts
 * its adapter additions to the main thread. Tapping a row launches a feed section or opens a
 * nested list. The options menu's single entry calls signOut, which builds a confirmation action
 * sheet whose text and action depend on the service.
 */
package app.drawer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.ads2.Navigation;
import app.math.StringFormatter;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardFragment;
import flipboard.core.AppResources;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionLauncher;
import flipboard.json.Json;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListItem;
import flipboard.model.SectionListResult;
import flipboard.service.Account;
import flipboard.service.MagazineViewModel;
import flipboard.service.FlipboardManager;
import flipboard.service.UserSession;

import java.util.List;

import dialog.ActionSheetBuilder;
import dialog.DialogActionListener;

public class ContentDrawerMenuFragment extends FlipboardFragment implements AdapterView.OnItemClickListener {
    /**
     * List inside the inflated drawer view; onItemClick reads the tapped row back from it by
     * position.
     */
    private ListView menuList;
    /**
     * Set from the arguments in onCreateView and read later by signOut and its dialog callbacks,
     * so signOut relies on the view having been created first.
     */
    String serviceId;
    /**
     * True only on the fetch path and only for one service id; it picks both the menu label
     * (Remove instead of Log out) and which dialog variant signOut builds.
     */
    private boolean isGoogleReader;
    /**
     * Kept so onActivityCreated can install it as the activity's toolbar and onCreateOptionsMenu
     * can attach its click listener to it.
     */
    private FLToolbar toolbar;
    /**
     * Asks the preference store for one list page and fills the drawer view with it. On error, or
     * when the result has no items, the view shows the no-items message instead. For the one
     * service id checked in onSuccess, the user's account for that service is added as the first
     * row, ahead of the listed items; for any other service no account row is added.
     */
    private void loadItems(final ContentDrawerView view, final ConfigService service, final String pageKey) {
        final UserSession userSession = FlipboardManager.getInstance().getUser();
        FlipboardManager.getInstance().getPreferenceStore().fetchLists(userSession, service,
                pageKey, new MagazineViewModel.ListCallback() {
            @Override
            public void onError(String reason) {
                view.showMessage(AppResources.string.no_items, false);
            }

            @Override
            public void onSuccess(final SectionListResult result) {
                final List<ContentDrawerListItem> items = result.getItems();
                if (items != null && !items.isEmpty()) {
                    if (service.id.equals("flipboard")) {
                        // The lookup can yield null when the user has no account for this service,
                        // and addItems then skips the account row.
                        final Account account = FlipboardManager.getInstance().getUser().findAccountByService("flipboard");
                        // Passes the page key carried by the result rather than the one requested,
                        // so the view records the page the returned items belong to.
                        addItems(items, result.pageKey, account);
                    } else {
                        addItems(items, result.pageKey, null);
                    }

                    return;
                }
                view.showMessage(AppResources.string.no_items, false);
            }


            void addItems(final List<ContentDrawerListItem> items, final String pageKey, final Account account) {
                // Adapter and view updates are posted to the main thread instead of running in the
                // callback's own thread.
                FlipboardManager.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (account != null) {
                            view.adapter.addItem(account);
                        }
                        view.setPageKey(pageKey);
                        for (final ContentDrawerListItem item : items) {
                            view.adapter.addItem(item);
                        }
                    }
                });
            }
        });
    }
    /**
     * A null or empty page key makes onCreateView build the list from sectionListItem, which must
     * be a JSON string of a SectionListItem, instead of fetching anything.
     */
    public static ContentDrawerMenuFragment newInstance(@NonNull String serviceId, @Nullable String pageKey,
                                                        @Nullable String title,
                                                        @Nullable String sectionListItem) {
        final Bundle arguments = new Bundle();
        arguments.putString("service_id", serviceId);
        arguments.putString("pageKey", pageKey);
        arguments.putString("title", title);
        arguments.putString("sectionListItem", sectionListItem);
        final ContentDrawerMenuFragment fragment = new ContentDrawerMenuFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
    public void signOut() {
        // While a touch is active the method returns at once, so no dialog is shown.
        if (FlipboardManager.getInstance().isTouchActive()) {
            return;
        }
        // The service's display name fills the title and message formats; this needs serviceId to
        // have been set in onCreateView.
        final String serviceName = FlipboardManager.getInstance().getConfigService(serviceId).getName();
        final FlipboardActivity activity = (FlipboardActivity) getActivity();
        final ActionSheetBuilder builder = new ActionSheetBuilder();
        builder.setNegativeButtonRes(AppResources.string.cancel_button);
        // Three variants share the cancel button: the flagged service gets a Remove dialog, the
        // one special id logs the whole user out, and any other service logs out of that service
        // alone.
        if (isGoogleReader) {
            builder.setTitle(activity.getString(AppResources.string.confirm_remove_gr_title));
            builder.setMessage(activity.getString(AppResources.string.confirm_remove_gr_msg));
            builder.setPositiveButtonRes(AppResources.string.remove_button);
            builder.setListener(new DialogActionListener() {
                @Override
                public void onPositive(final DialogFragment dialog) {
                    dialog.dismiss();
                    // Drops only this service's account, then closes the hosting activity.
                    FlipboardManager.getInstance().logoutService(serviceId);
                    getActivity().finish();
                }
            });
        } else {
            builder.setTitle(StringFormatter.format(activity.getString(AppResources.string.confirm_log_out_title_format), serviceName));
            builder.setPositiveButtonRes(AppResources.string.log_out);
            if (serviceId != null && serviceId.equals("flipboard")) {
                builder.setMessageRes(AppResources.string.confirm_sign_out_msg_flipboard);
                builder.setListener(new DialogActionListener() {
                    @Override
                    public void onPositive(final DialogFragment dialog) {
                        dialog.dismiss();
                        // Unlike the other branches, this finishes the activity first and then
                        // logs out the whole user instead of a single service.
                        activity.finish();
                        FlipboardManager.getInstance().logout(getActivity());
                    }
                });
            } else {
                builder.setMessage(StringFormatter.format(activity.getString(AppResources.string.confirm_sign_out_msg_format), serviceName));
                builder.setListener(new DialogActionListener() {
                    @Override
                    public void onPositive(final DialogFragment dialog) {
                        dialog.dismiss();
                        FlipboardManager.getInstance().logoutService(serviceId);
                        getActivity().finish();
                    }
                });
            }
        }
        builder.show(activity.getSupportFragmentManager(), "sign_out");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When no activity of that type is available, the toolbar is simply not installed.
        FlipboardActivity flipboardActivity = getFlipboardActivityOrNull();
        if (flipboardActivity != null) {
            flipboardActivity.setToolbar(toolbar);
        }
    }
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Cleared first so the menu holds only the single sign-out entry, labelled by the same
        // flag that signOut checks.
        menu.clear();
        final int remove = (isGoogleReader ? AppResources.string.remove_button : AppResources.string.log_out);
        menu.add(0, AppResources.Id.menu_sign_out, 0, remove);
        // Any other item id returns false, leaving that click unhandled by this listener.
        toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == AppResources.Id.menu_sign_out) {
                    signOut();
                    return true;
                }
                return false;
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final ContentDrawerView view = (ContentDrawerView) View.inflate(getActivity(),
                AppResources.layout.content_drawer_menu, null);
        toolbar = view.findViewById(AppResources.Id.toolbar);
        menuList = (ListView) view.findViewById(AppResources.Id.menu_list_common);
        // Enables onCreateOptionsMenu, which adds the sign-out entry.
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        serviceId = bundle.getString("service_id");
        // Looked up once and used both by loadItems and by the title fallback below.
        final ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);

        menuList.setOnItemClickListener(this);
        String title = bundle.getString("title");
        String pageKey = bundle.getString("pageKey");
        // An empty or null page key means the rows are already known: they are the decoded item's
        // children and nothing is fetched.
        if (TextUtils.isEmpty(pageKey)) {
            toolbar.setTitle(title);
            final SectionListItem sectionListItem = Json.fromStringAs(bundle.getString("sectionListItem"), SectionListItem.class);
            // A null decode result leaves the list empty.
            if (sectionListItem != null) {
                List<ContentDrawerListItem> children = sectionListItem.getChildren();
                for (ContentDrawerListItem child : children) {
                    view.adapter.addItem(child);
                }
            }
        } else {
            // A caller-supplied title wins; otherwise three service ids get a fixed beta label and
            // any other service falls back to its configured name.
            if (title == null) {
                if ("bluesky".equals(service.id)) {
                    title = "Bluesky (beta)";
                } else if ("pixelfed".equals(service.id)) {
                    title = "Pixelfed (beta)";
                } else if ("mastodon".equals(service.id)) {
                    title = "Mastodon (beta)";
                } else {
                    title = service.getName();
                }
            }
            toolbar.setTitle(title);
            // Set only on the fetch path, so a drawer built from section item children keeps it
            // false.
            isGoogleReader = serviceId.equals("googlereader");
            // Reads the same pageKey value from the bundle that was tested above.
            loadItems(view, service, bundle.getString("pageKey"));
        }
        return view;
    }
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Each row is treated as a SectionListItem; its type string picks the action, and types
        // other than feed and folder do nothing.
        final SectionListItem listItem = (SectionListItem) menuList.getItemAtPosition(position);
        if (listItem.type.equals("feed")) {
            // Feeds open as a section, passing the string toc to launchSection.
            SectionLauncher.fromDrawerItem(listItem).launchSection(view.getContext(), "toc");
        } else if (listItem.type.equals("folder")) {
            final ConfigService configService = FlipboardManager.getInstance().getConfigService(listItem.getService());
            // A folder without its own page key is opened from the item itself; with one, it is
            // opened as a service list for that page key and titled by the item.
            if (listItem.pageKey == null) {
                Navigation.openServiceSectionItem(getActivity(), configService, listItem);
            } else {
                Navigation.openServiceList(getActivity(), configService, listItem.pageKey, listItem.getTitle());
            }
        }
    }
}
