/*
 * Shows the user's connected accounts and the services they can still add, built from a remotely
 * fetched services.json. onActivityCreated attaches an empty adapter, starts the fetch with this
 * fragment as listener and subscribes to user session events. onData decodes the bytes, stores the
 * service list and posts the built rows to the main thread; later account or user-service events
 * rebuild the rows from that stored list. buildItems splits services into a connected-accounts
 * section and an add-account section, each under its own header. Tapping a row starts the
 * service's login, sometimes after a confirmation sheet, or opens that account's lists.
 */
package app.drawer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.ads2.Navigation;
import app.feed.text.UiUtils;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Predicate;

import flipboard.activities.BaseVisibilityFragment;
import flipboard.activities.FlipboardActivity;
import flipboard.core.AppResources;
import flipboard.gui.ContentDrawerAdapter;
import flipboard.json.Json;
import flipboard.model.ConfigService;
import flipboard.model.ConfigServices;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemBase;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.service.AccountPromptHelper;
import flipboard.service.AccountSession;
import flipboard.service.FlipboardManager;
import flipboard.service.RemoteFileCache;
import flipboard.service.ServiceConfigRegistry;
import flipboard.service.UserScope;
import flipboard.service.UserSession;
import flipboard.service.UserService;
import flipboard.service.Account;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dialog.ActionSheetBuilder;
import dialog.DialogActionListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import lifecycle.LifecycleTransformers;

public class ServicesListFragment extends BaseVisibilityFragment implements RemoteFileCache.Listener, AdapterView.OnItemClickListener {
    private static FlipLog logger = FlipLog.getLog("social_networks");
    /**
     * Created in onActivityCreated; both onData and the event subscription replace its items as a
     * whole.
     */
    ContentDrawerAdapter adapter;
    private ListView listView;
    /**
     * Last parsed service list; it stays null until the first onData, and the event handler skips
     * rebuilding until then.
     */
    List<ConfigService> services;
    /**
     * Handle returned by the fetch, kept so onDestroyView can detach this listener.
     */
    private RemoteFileCache servicesLoader;
    /**
     * Read from the arguments in onCreate; when true, each visible resume submits a toc enter
     * event with type accounts.
     */
    private boolean isTab;

    public static ServicesListFragment newInstance(final boolean isTab) {
        final ServicesListFragment fragment = new ServicesListFragment();
        final Bundle args = new Bundle();
        args.putBoolean("argument_is_tab", isTab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResumeVisible(boolean wasHidden) {
        super.onResumeVisible(wasHidden);
        if (isTab) {
            UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.enter, flipboard.toolbox.usage.UsageEvent.EventCategory.toc)
                    .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.type, "accounts")
                    .submit();
        }
    }

    /**
     * Produces rows in this order: a connected-accounts header with one row per signed-in service,
     * then an add-account header with the remaining sign-in candidates, each header added only
     * when its section has rows. Example: services A (signed in and allowed), B (signed out, shows
     * sign-in, allowed) and C (signed in but not allowed) give header, A's row, header, B.
     */
    List<ContentDrawerListItem> buildItems(List<ConfigService> configServices) {
        final List<ConfigService> notSignedIn = new ArrayList<>(configServices.size());
        for (final ConfigService service : configServices) {
            // Candidates must show sign-in, be allowed by the registry and not be the one excluded
            // id; that id is skipped again in the loop below, so it never appears in either
            // section.
            if (service.showSignIn && !service.id.equals("flipboard") && ServiceConfigRegistry.isServiceAllowed(service)) {
                notSignedIn.add(service);
            }
        }
        boolean addSignedInHeader = false;
        final List<ContentDrawerListItem> itemsToAdd = new ArrayList<>(configServices.size());
        final UserSession user = FlipboardManager.getInstance().getUser();
        for (final ConfigService service : configServices) {
            final Account account = user.findAccountByService(service.id);
            logger.info("    service %s: logged in = %s", service.id, account != null);
            // A signed-out service with this one id is taken off the add list, so it can appear
            // only once connected.
            if (account == null && service.id.equals("googlereader")) {
                notSignedIn.remove(service);
                continue;
            }
            if (account == null || service.id.equals("flipboard") || !ServiceConfigRegistry.isServiceAllowed(service)) {
                continue;
            }
            // The row is built from service.copy() and given the account's profile image, round
            // clipping and screen name as its description.
            final ContentDrawerListItemBase signedInService = service.copy();
            signedInService.icon = String.valueOf(account.getProfileImageUrl());
            signedInService.clipRound = true;
            signedInService.description = String.valueOf(account.getScreenName());
            // The header is added on the first signed-in service only, so there is no header when
            // no service is connected.
            if (!addSignedInHeader) {
                final String connectedAccountsHeader = String.valueOf(FlipboardManager.getInstance().getContext().getString(AppResources.string.connected_accounts));
                itemsToAdd.add(new ContentDrawerListItemHeader(connectedAccountsHeader, null));
                addSignedInHeader = true;
            }
            itemsToAdd.add(signedInService);
            // After the loop notSignedIn holds only candidates that have no account.
            notSignedIn.remove(service);
        }
        if (notSignedIn.size() > 0) {
            String addAccountTitle = FlipboardManager.getInstance().getContext().getString(AppResources.string.add_account_section_title);
            itemsToAdd.add(new ContentDrawerListItemHeader(addAccountTitle, null));
            itemsToAdd.addAll(notSignedIn);
        }
        return itemsToAdd;
    }

    public void signIn(ConfigService item) {
        // When offline, a short toast is shown and no login starts.
        if (!FlipboardManager.getInstance().getNetworkManager().isOnline()) {
            UiUtils.showShortToastRes(requireContext(), AppResources.string.network_not_available);
            return;
        }
        FlipboardActivity activity = getFlipboardActivity();
        // No login starts if there is no hosting activity of that type.
        if (activity != null) {
            AccountPromptHelper.launchServiceLogin(activity, item.id, "usageSocialLoginOriginSocialPane");
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts with no items; rows arrive later through onData.
        adapter = new ContentDrawerAdapter(requireContext(), null, null, false);
        listView.setAdapter(adapter);
        // onData or onError is later called back on this fragment as the listener.
        servicesLoader = FlipboardManager.getInstance().fetchRemote("services.json", this);
        listView.setOnItemClickListener(this);
        // Rebuild the list on account-related user session events
        UserSession.Companion.getUserSessionEvents()
                .filter(new Predicate<UserScope>() {
                    @Override
                    public boolean test(UserScope it) {
                        // Only account and user-service scopes pass; other session events cause no
                        // rebuild.
                        return it instanceof AccountSession || it instanceof UserService;
                    }
                })
                .compose(LifecycleTransformers.bindLifecycle(ServicesListFragment.this))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<UserScope>() {
                    @Override
                    public void accept(UserScope userScope) {
                        // Events that arrive before the first onData are dropped, since there is
                        // no service list to rebuild from yet.
                        if (services != null) {
                            adapter.setItems(buildItems(services));
                        }
                    }
                }).subscribe();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the flag written by newInstance, which always sets the arguments bundle.
        isTab = getArguments().getBoolean("argument_is_tab");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The inflated list is the fragment's whole view; dividers are removed by nulling the
        // drawable and zeroing the height.
        listView = (ListView) inflater.inflate(AppResources.layout.left_drawer_listview, null);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches from the loader so a result that arrives after the view is destroyed does not
        // reach this fragment.
        servicesLoader.removeListener(this);
    }

    @Override
    public void onError(String url) {
        // A failed fetch is only logged; the list keeps whatever rows it already had, possibly
        // none.
        FlipLog.mainLog.debug("Loading services failed");
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Each row is treated as a ConfigService; with no account the sign-in path runs, otherwise
        // the account's lists open.
        final ConfigService item = (ConfigService) adapter.getItem(position);
        final UserSession user = FlipboardManager.getInstance().getUser();
        if (user.findAccountByService(item.id) == null) {
            // A user who is not logged in at all and taps this one service id first sees a
            // confirmation sheet naming the service; only the positive button goes on to signIn.
            if (user.isNotLoggedIn() && "twitter".equals(item.id)) {
                final String message = String.format(getString(
                        AppResources.string.create_account_from_social_network_by_continuing), item.getName());
                final ActionSheetBuilder builder = new ActionSheetBuilder();
                builder.setMessage(message);
                builder.setPositiveButtonRes(AppResources.string.ok_button);
                builder.setNegativeButtonRes(AppResources.string.not_now_button);
                builder.setListener(new DialogActionListener() {
                    @Override
                    public void onPositive(final DialogFragment dialog) {
                        signIn(item);
                    }
                });
                builder.show(getParentFragmentManager(), "alert_dialog");
            } else {
                signIn(item);
            }
        } else {
            // Example: an item with id x opens the page key getMyLists?service=x with no title.
            final String pageKey = "getMyLists?service=" + item.id;
            Navigation.openServiceList(getActivity(), item, pageKey, null);
        }
    }

    @Override
    public void onData(String url, byte[] data, boolean isCached) throws IOException {
        // Data that decodes to null throws IOException to the caller; a valid result replaces
        // services before the rows are built.
        ConfigServices root = Json.fromBytesAs(data, ConfigServices.class);
        if (root == null) {
            throw new IOException("Bad data in services.json");
        }
        services = root.services;
        // Rows are built on the calling thread and only the adapter update is posted to the main
        // thread.
        final List<ContentDrawerListItem> items = buildItems(services);
        FlipboardManager.getInstance().runOnMain(
                new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(items);
                    }
                });
    }
}
