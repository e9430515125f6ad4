/*
 * Shows a paged list of suggested people to follow. The list comes either from a service follow
 * list or from batches of email addresses read from the device contacts and looked up on the
 * server. onCreate reads uid, listType and serviceId from the arguments, and onCreateView needs
 * them before it runs. loadMore starts one request at a time, guarded by loading and hasMore.
 * notifySuccess and notifyFailure post back to the main thread to append items, update the paging
 * state, refresh the adapter and pick the empty-state message. Follow-state and account events
 * from the task queue update items in place or restart loading.
 */
package flipboard.gui.section;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.functions.Consumer;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardFragment;
import flipboard.activities.ServiceLoginActivity;
import flipboard.core.R;
import flipboard.json.Json;
import flipboard.model.ConfigService;
import flipboard.model.FeedSectionLink;
import flipboard.model.UserListResult;
import flipboard.service.AccountSession;
import flipboard.service.ConfigHolder;
import flipboard.service.FlapApi2;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUserScope;
import flipboard.service.UserScope;
import flipboard.service.UserSession;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.SocialActionHelper;

import lifecycle.LifecycleTransformers;

import app.rx.Schedulers;

import app.math.CommonUtils;
import app.math.StringFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fragment listing suggested users to follow, either from a social service or from the device's contacts.
 */
public class FindFriendsFragment extends FlipboardFragment implements FlapApi2.Callback<Map<String, Object>> {

    /**
     * Loaded suggestions in arrival order; changed only on the main thread, inside the posted
     * result handlers and the event handler.
     */
    final ArrayList<FeedSectionLink> items = new ArrayList<>();

    String uid;
    /**
     * Set from the listType argument; onCreateView switches on it, so a null value there would
     * throw before any view is built.
     */
    FlapApi2.FollowType listType;
    String serviceId;
    UserListAdapter adapter;
    /**
     * Paging cursor taken from the last result and passed back to followList; null asks for the
     * first page, and for service lists a null key after a result ends paging.
     */
    String nextPageKey;
    boolean loading; // true when loading
    boolean loadFailed; // true if load failed
    /**
     * Starts true. It is cleared when a needed service login is missing, when a service list
     * returns no page key, when the contacts run out, or on failure. It is set back to true when
     * an account session for serviceId arrives.
     */
    boolean hasMore = true; // false if all items are loaded
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ViewGroup emptyView;
    private TextView emptyTitleView;
    private TextView emptyButton;
    String pageName;
    private ContentResolver contentResolver;
    /**
     * Kept open across loadMore calls so each email batch continues where the previous one
     * stopped; closed in onDestroy.
     */
    private Cursor contactsCursor;
    /**
     * Set when the login activity returns RESULT_OK, so the next result, success or failure, is
     * reported once as a find-friends usage event and the flag is then cleared.
     */
    private boolean awaitingServiceLogin = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // No default branch: other list types leave pageName null unless serviceId sets it below.
        switch (listType) {
            case SUGGESTED_FOLLOWERS:
                pageName = "find_friends";
                break;
            case SUGGESTED_FOLLOWERS_FROM_EMAIL:
                pageName = "find_friends_contacts";
                break;
        }

        // Inflated without a parent, so the layout root's XML layout parameters are not applied.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.user_list, null);
        recyclerView = (RecyclerView) v.findViewById(R.id.user_list_view);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        emptyView = (ViewGroup) v.findViewById(R.id.empty);
        emptyTitleView = (TextView) v.findViewById(R.id.empty_title);
        emptyButton = (TextView) v.findViewById(R.id.empty_button);

        boolean isBlankService = CommonUtils.isBlank(serviceId);
        if (listType == FlapApi2.FollowType.SUGGESTED_FOLLOWERS) {
            // if user is not logged in to the social network, don't try to load
            boolean needsLogin = !isBlankService && !"flipboard".equals(serviceId);
            boolean isLoggedIn = FlipboardManager.getInstance().getUser().hasAccount(serviceId);
            // Clearing hasMore stops loadMore from sending a request; updateEmptyState then shows
            // the login prompt for the user's own list.
            if (needsLogin && !isLoggedIn) {
                hasMore = false;
            }
        }

        if (!isBlankService) {
            // A serviceId equal to the email list type's enum name forces the contacts page name;
            // otherwise the service picks it, e.g. "weibo" gives find_friends_weibo and an unknown
            // service gives find_friends.
            if (serviceId.equals(FlapApi2.FollowType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                pageName = "find_friends_contacts";
            } else {
                switch (serviceId) {
                    case "twitter":
                        pageName = "find_friends_twitter";
                        break;
                    case "weibo":
                        pageName = "find_friends_weibo";
                        break;
                    case "flipboard":
                        pageName = "find_friends_flipboard";
                        break;
                    default:
                        pageName = "find_friends";
                        break;
                }
            }
        }

        adapter = new UserListAdapter(this, pageName);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires when the last visible position equals items.size(), one past the last
                // item's index; with 20 items that is position 20. loadMore ignores repeat calls
                // while a request is running.
                if (layoutManager.findLastVisibleItemPosition() == items.size()) {
                    loadMore();
                }
            }
        });

        // Listens to user task events while the lifecycle binding lets it, observed on the main
        // thread, the same thread that changes items and views.
        UserSession.taskQueue.events()
                .compose(LifecycleTransformers.bindTo(this))
                .observeOn(Schedulers.mainThread())
                .doOnNext(new Consumer<UserScope>() {
                    @Override
                    public void accept(UserScope s) {
                        if (s instanceof SectionUserScope) {
                            // follow state of a section changed
                            Section newSection = ((SectionUserScope) s).getSection();
                            for (int i = 0; i < items.size(); i++) {
                                FeedSectionLink item = items.get(i);
                                // Every item whose remoteid matches gets the section's new follow
                                // state; the adapter is not refreshed here.
                                if (item.remoteid.equals(newSection.getRemoteId())) {
                                    item.isFollowingAuthor = newSection.isFollowed();
                                }
                            }
                        } else if (s instanceof AccountSession) {
                            // An account session for this list's own service turns paging back on,
                            // which undoes the stop caused by a missing login or a failure, and
                            // loads again.
                            if (serviceId != null && serviceId.equals(((AccountSession) s).getAccount().getService())) {
                                hasMore = true;
                                loadMore();
                                adapter.refresh();
                            }
                        }
                    }
                })
                .subscribe();

        loadMore();
        updateEmptyState();


        return v;
    }

    /**
     * Turns the empty-state button into an invite that opens a share chooser with the invite
     * subject and HTML body; a click does nothing once the fragment has no activity.
     */
    private void setupInviteButton() {
        emptyButton.setVisibility(View.VISIBLE);
        emptyButton.setText(R.string.follow_invite_friends_button);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlipboardActivity activity = getFlipboardActivity();
                if (activity != null) {
                    SocialActionHelper.shareViaChooser(activity, getString(R.string.follow_invite_email_subject), getString(R.string.follow_invite_email_body_html), null);
                }
            }
        });
    }

    /**
     * Runs on a background thread from loadMore and continues the shared contacts cursor from the
     * last call. The size check runs only before each contact, and all of that contact's addresses
     * are added, so the list can pass maxEmails: with a limit of 10 and 9 collected, a contact
     * with 3 addresses gives 12. Running out of contacts clears hasMore.
     */
    public ArrayList<String> readContactEmails(int maxEmails) {
        ArrayList<String> emails = new ArrayList<>();

        // The resolver is fetched from the activity on the first call only and then cached.
        if (contentResolver == null) {
            contentResolver = getActivity().getContentResolver();
        }

        if (contactsCursor == null) {
            contactsCursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        }

        while (emails.size() < maxEmails && hasMore) {
            // A closed or exhausted cursor ends the loop through hasMore rather than a break, so
            // later loadMore calls also stop.
            if (contactsCursor.isClosed() || !contactsCursor.moveToNext()) {
                hasMore = false;
                continue;
            }

            // A contact row without an _ID column is skipped but still uses up a cursor row.
            int index = contactsCursor.getColumnIndex(ContactsContract.Contacts._ID);
            if (index >= 0) {
                String contactId = contactsCursor.getString(index);

                Cursor emailCursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
                while (emailCursor.moveToNext()) {
                    int columnIndex = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                    if (columnIndex < 0) {
                        continue;
                    }
                    String email = emailCursor.getString(columnIndex);
                    // Blank addresses are dropped; the same address found on several contacts is
                    // kept each time.
                    if (!CommonUtils.isBlank(email)) {
                        emails.add(email);
                    }
                }
                emailCursor.close();
            }
        }

        return emails;
    }

    /**
     * Only a successful login turns on the usage report; a cancelled login leaves it off.
     */
    private void onServiceLoginResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            awaitingServiceLogin = true;
        }
    }

    /**
     * Registered in a field initializer, so it runs during construction, before the fragment is
     * created, as the activity result API requires.
     */
    private final androidx.activity.result.ActivityResultLauncher<Intent> loginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onServiceLoginResult);

    /**
     * A null list counts as failure, and an empty list counts as success with num_items 0.
     * Clearing awaitingServiceLogin means each login produces one event.
     */
    private void submitFindFriendsUsage(List<FeedSectionLink> items) {
        UsageEvent findFriendsEvent = UsageEvent.create(UsageEvent.EventAction.connect_find_friends, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.target_id, serviceId);
        if (items != null) {
            findFriendsEvent.set(UsageEvent.CommonEventData.success, 1);
            findFriendsEvent.set(UsageEvent.CommonEventData.num_items, items.size());
        } else {
            findFriendsEvent.set(UsageEvent.CommonEventData.success, 0);
        }
        findFriendsEvent.submit();
        awaitingServiceLogin = false;
    }

    /**
     * Handles the response of a user list request.
     */
    @Override
    public void notifySuccess(Map<String, Object> value) {
        // The raw map is turned into JSON and parsed back as a UserListResult; a null result is
        // handled like a page with no items and no key.
        UserListResult result = Json.fromStringAs(Json.toJson(value), UserListResult.class);
        final List<FeedSectionLink> newItems = result != null ? result.items : null;

        // Runs on the callback's own thread, before the post, using the parsed newItems.
        if (awaitingServiceLogin) {
            submitFindFriendsUsage(newItems);
        }

        final String pageKey = result != null ? result.pageKey : null;
        FlipboardManager.getInstance().postToMainThread(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (newItems != null) {
                    items.addAll(newItems);
                }

                // For the email list a null key does not stop paging; that list ends only when
                // readContactEmails runs out of contacts or a request fails.
                nextPageKey = pageKey;
                if (nextPageKey == null && listType != FlapApi2.FollowType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                    // we only continue looping if we are pulling lookups from email address list (not progressive fetch), shutting down further calls
                    hasMore = false;
                }

                adapter.refresh();
                updateEmptyState();
            }
        });
    }

    /**
     * Handles a failed user list request.
     */
    @Override
    public void notifyFailure(String errorMessage) {
        // A failed request right after a login is reported with no items.
        if (awaitingServiceLogin) {
            submitFindFriendsUsage(null);
        }

        FlipboardManager.getInstance().postToMainThread(new Runnable() {
            @Override
            public void run() {
                // A failure ends paging; only an account session event for this service sets
                // hasMore again.
                loadFailed = true;
                loading = false;
                hasMore = false; // something bad happened, don't try to load more
                nextPageKey = null;

                adapter.refresh();
                updateEmptyState();
            }
        });
    }

    /**
     * Email lists first read a batch of contact emails on a background thread and then send the
     * lookup from the main thread; other lists request the page at nextPageKey. loading stays set
     * until notifySuccess or notifyFailure clears it, so scroll events during a request do
     * nothing.
     */
    void loadMore() {
        // load next page if it exists
        if (hasMore && !loading) {
            loading = true;

            if (listType == FlapApi2.FollowType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                // we have to pull mail addresses from contact store first
                FlipboardManager.getInstance().postAsync(new Runnable() {
                    @Override
                    public void run() {
                        // The batch size comes from the config setting for the most emails per
                        // lookup request.
                        final ArrayList<String> emails = readContactEmails(ConfigHolder.getConfigSetting().getMaxNumberEmailsPerLookupRequest());
                        FlipboardManager.getInstance().postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                FlapApi2 api2 = FlipboardManager.getInstance().getPreferenceStore();
                                api2.suggestFollowsFromEmail(uid, emails, serviceId, FindFriendsFragment.this);
                            }
                        });
                    }
                });
            } else {
                // A null serviceId counts as the Flipboard list, while a blank but non-null one
                // does not.
                boolean isFlipboardList = serviceId == null || serviceId.equals("flipboard");
                FlipboardManager.getInstance().getPreferenceStore().followList(uid, nextPageKey, listType, isFlipboardList, serviceId, this);
            }
        }
    }

    /**
     * Shows the empty view only when there are no items and nothing is loading, then picks its
     * text. A failure shows a network or request error with no button; otherwise the text depends
     * on the list type and on whether uid is the signed-in user's.
     */
    void updateEmptyState() {
        if (items.isEmpty() && !loading) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        if (loadFailed) {
            if (FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                emptyTitleView.setText(R.string.find_friends_request_error_text);
            } else {
                emptyTitleView.setText(R.string.find_friends_no_internet_text);
            }
            emptyButton.setVisibility(View.GONE);
            return;
        }

        // For another user's list no title or button is set here.
        boolean isOwnFriendList = FlipboardManager.getInstance().getUser().uid.equals(uid);
        if (listType == FlapApi2.FollowType.SUGGESTED_FOLLOWERS) {
            if (isOwnFriendList) {
                boolean hasSocialService = !CommonUtils.isBlank(serviceId) && !"flipboard".equals(serviceId);
                boolean isLoggedInToService = FlipboardManager.getInstance().getUser().hasAccount(serviceId);

                // A social service without a login shows a prompt with the service's display name
                // and a button that starts the login activity, with serviceId as the "service"
                // extra.
                if (hasSocialService && !isLoggedInToService) {
                    // Prompt user to login
                    ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
                    emptyTitleView.setText(StringFormatter.format(getString(R.string.follow_not_logged_in_to_social_network_format, service.displayName())));

                    emptyButton.setVisibility(View.VISIBLE);
                    emptyButton.setText(R.string.login_button);
                    emptyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
                            intent.putExtra("service", serviceId);
                            loginLauncher.launch(intent);
                        }
                    });
                } else if (!hasSocialService) {
                    emptyTitleView.setText(R.string.follow_empty_flipboard_suggestions);
                    setupInviteButton();
                } else {
                    ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
                    emptyTitleView.setText(StringFormatter.format(FlipboardManager.getInstance().getContext().getString(R.string.follow_empty_social_network_suggestions_format), service.displayName()));
                    setupInviteButton();
                }
            }
        } else if (listType == FlapApi2.FollowType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
            if (isOwnFriendList) {
                // Empty state from email lookup list was empty, give them something to do
                emptyTitleView.setText(R.string.follow_empty_suggestions_from_email);
                setupInviteButton();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the fields stay null; valueOf throws when the listType string is
        // missing or is not a FollowType name.
        if (args != null) {
            uid = args.getString("uid");
            listType = FlapApi2.FollowType.valueOf(args.getString("listType"));
            serviceId = args.getString("serviceId");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the shared contacts cursor; each email cursor is closed as soon as its contact
        // has been read.
        if (contactsCursor != null) {
            contactsCursor.close();
        }
    }
}
