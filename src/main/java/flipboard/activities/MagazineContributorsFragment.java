/*
 * Shows a magazine's people as one list: a header row, the owner row, a second header whose text
 * carries the member count, and then each contributor. The fragment resolves the Section from its
 * arguments in onCreate and builds the adapter from it in onCreateView. The adapter keeps the full
 * row list and a filtered visible list, and the toolbar search narrows the visible one. Removal
 * takes two steps: a long press offers a Remove snackbar, the row is then hidden locally and held
 * in pendingRemoval, and the server call is made only when the undo snackbar is dismissed or the
 * fragment pauses.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import flipboard.core.AppResources;
import flipboard.gui.FLMediaView;
import flipboard.gui.FollowButton;
import flipboard.gui.TextDisplayable;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlapApi2;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ads.reporting.MagazineHelperKt;
import app.math.StringFormatter;
import app.feed.text.UiUtils;

/**
 * Lists the magazine members.
 */
public class MagazineContributorsFragment extends FlipboardFragment {
    private ListView listView;
    /**
     * Magazine resolved in onCreate; both the adapter rows and the removal call read from it.
     */
    Section section;
    /**
     * Computed once in onCreate; it gates long-press removal and the invite menu item.
     */
    boolean canEdit;
    private FLToolbar toolbar;
    /**
     * Contributor removed by the user but not yet committed, so the removal can still be undone.
     */
    Commentary pendingRemoval;
    /**
     * Created in onCreateView, so callbacks and menu setup that use it assume the view already
     * exists.
     */
    ContributorsAdapter adapter;

    /**
     * Undo path: the cleared field means the later dismissal commits nothing, and reloading from
     * section brings back the row that applyRemoval hid.
     */
    private void cancelRemoval(View view) {
        pendingRemoval = null;
        adapter.load(section);
        adapter.notifyDataSetChanged();
    }

    /**
     * Hides the row from both adapter lists without telling the server, so the removal can still
     * be undone from the snackbar shown next.
     */
    private void applyRemoval(Commentary commentary, View v) {
        pendingRemoval = commentary;
        adapter.remove(pendingRemoval);
        adapter.notifyDataSetChanged();
        showUndoSnackbar();
    }

    /**
     * The id is read back under the same key in onCreate, which expects the argument to be
     * present.
     */
    public static MagazineContributorsFragment newInstance(String sectionId) {
        MagazineContributorsFragment fragment = new MagazineContributorsFragment();
        Bundle args = new Bundle();
        args.putString("extra_section_id", sectionId);
        fragment.setArguments(args);
        return fragment;
    }

    void openContributorProfile(Commentary commentary) {
        if (commentary != null) {
            FeedSectionLink sectionLink = null;
            // The owner row built in load gets no section links, so its profile comes from the
            // section's owner instead of from the row.
            if (commentary.type.equals("owner")) {
                sectionLink = section.getOwner().getProfileSectionLink();
            } else {
                // For other contributors only the first section link is used. With no links,
                // nothing is launched.
                if (commentary.sectionLinks != null && !commentary.sectionLinks.isEmpty()) {
                    sectionLink = commentary.sectionLinks.get(0);
                }
            }
            Context context = getContext();
            // Nothing happens when the fragment is detached or no link was found.
            if (context != null && sectionLink != null) {
                SectionLauncher
                        .from(sectionLink)
                        .launchSection(context, "contributor_list");
            }
        }
    }

    void showUndoSnackbar() {
        // Uses LENGTH_INDEFINITE, so the snackbar stays until the user acts or it is dismissed
        // some other way. Every dismissal reaches onDismissed, including the one that follows
        // Undo.
        Snackbar.make(listView, AppResources.string.manage_people_removed_member_singular_format, Snackbar.LENGTH_INDEFINITE)
                .setBackgroundTint(getResources().getColor(AppResources.color.gray_dark))
                .setTextColor(getResources().getColor(AppResources.color.white))
                .setAction(AppResources.string.undo_button, (v) -> cancelRemoval(v))
                .setActionTextColor(getResources().getColor(AppResources.color.blue))
                .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        // Commits whatever removal is still pending. After Undo the field is
                        // already null, so this does nothing.
                        commitPendingRemoval();
                    }
                })
                .show();
    }

    void confirmRemoval(final Commentary commentary) {
        // First step of removal. Nothing changes unless the Remove action is tapped within the
        // long-duration window.
        Snackbar.make(listView, AppResources.string.manage_people_remove_member, Snackbar.LENGTH_LONG)
                .setBackgroundTint(getResources().getColor(AppResources.color.gray_dark))
                .setTextColor(getResources().getColor(AppResources.color.white))
                .setAction(AppResources.string.remove_button, (v) -> applyRemoval(commentary, v))
                .setActionTextColor(getResources().getColor(AppResources.color.red))
                .show();
    }


    /**
     * Can be reached twice for one removal, from the snackbar dismissal and from onPause. Clearing
     * pendingRemoval before the call sends the request only once.
     */
    void commitPendingRemoval() {
        if (pendingRemoval != null) {
            final Commentary commentary = pendingRemoval;
            pendingRemoval = null;
            section.removeContributor(commentary, new FlapApi2.Callback<Map<String, Object>>() {

                @Override
                public void onFailure(String response) {
                    // The toast is shown only while the host activity is still active; the failure
                    // callback may arrive after the user has left.
                    FlipboardActivity activity = getFlipboardActivity();
                    if (activity != null && activity.isActive()) {
                        FlipboardManager.getInstance().runOnMain(() -> {
                            UiUtils.showToast(activity, AppResources.string.please_try_again_later);
                        });
                    }
                    // Rebuilding from section puts the list back in line with the section's
                    // contributors, which undoes the local hiding after a failed call.
                    FlipboardManager.getInstance().postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.load(section);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onSuccess(Map<String, Object> response) {

                }
            });

        }
    }

    /**
     * Holds two lists. allItems is the full set of rows built by load. visibleItems is what the
     * ListView shows and is replaced by each filter pass. Every position-based method reads
     * visibleItems.
     */
    class ContributorsAdapter extends BaseAdapter implements Filterable {
        final List<Commentary> allItems = new ArrayList<>();
        final List<Commentary> visibleItems = new ArrayList<>();

        @Override
        public Commentary getItem(int position) {
            return visibleItems.get(position);
        }

        /**
         * Removes the row by equality from both lists, so a later filter pass cannot bring it back
         * before load runs again.
         */
        public void remove(Commentary commentary) {
            visibleItems.remove(commentary);
            allItems.remove(commentary);
        }


        /**
         * Rebuilds both lists from scratch. For example, with 3 contributors allItems holds 6 rows
         * (header, owner, header with the plural text formatted with 3, and 3 contributors). Any
         * active filter is dropped, because visibleItems becomes a copy of all rows.
         */
        public void load(Section section) {
            List<Commentary> magazineContributor = section.getContributors();
            visibleItems.clear();
            allItems.clear();
            Commentary owner = new Commentary();
            owner.type = "header";
            owner.authorDisplayName = FlipboardManager.getInstance().getAppContext().getString(AppResources.string.manage_people_magazine_owner);
            allItems.add(owner);

            Commentary magazineOwner = new Commentary();
            magazineOwner.type = "owner";
            magazineOwner.authorDisplayName = section.getAuthorDisplayName();
            // The owner's image and username are filled only when the section has an owner item;
            // otherwise only the display name is set.
            FeedItem feedItem = section.getOwnerItem();
            if (feedItem != null) {
                magazineOwner.authorImage = feedItem.getPrimaryItem().getAuthorImage();
                magazineOwner.authorUsername = feedItem.getPrimaryItem().getAuthorUsername();
            }
            allItems.add(magazineOwner);

            Commentary members = new Commentary();
            members.type = "header";
            // A null contributor list counts as 0. Only exactly 1 picks the singular string; 0 and
            // counts above 1 use the plural format with the number.
            int contributorCount = magazineContributor != null ? magazineContributor.size() : 0;
            if (contributorCount == 1) {
                members.authorDisplayName = FlipboardManager.getInstance().getAppContext().getString(AppResources.string.manage_people_magazine_member_singular_format);
            } else {
                members.authorDisplayName = StringFormatter.format(FlipboardManager.getInstance().getAppContext().getString(AppResources.string.manage_people_magazine_members_plural_format), contributorCount);
            }
            allItems.add(members);

            if (magazineContributor != null) {
                allItems.addAll(magazineContributor);
            }

            visibleItems.addAll(allItems);

        }


        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Filter getFilter() {
            return new Filter() {

                // An empty query returns allItems itself. publishResults copies from it into
                // visibleItems, so the two lists never become the same object.
                private List<Commentary> filterItems(CharSequence constraint) {
                    if (constraint.length() == 0) {
                        return allItems;
                    } else {
                        // Case-insensitive match on the display name
                        String query = constraint.toString().toLowerCase();
                        List<Commentary> copy = new ArrayList<>();
                        for (Commentary item : allItems) {
                            // Header rows are matched on their text like any contributor, so a
                            // query can leave a header with no rows under it or drop it
                            // altogether.
                            if (item.authorDisplayName.toLowerCase().contains(query)) {
                                copy.add(item);
                            }
                        }
                        return copy;
                    }
                }

                // Android's Filter runs this step off the main thread. It only reads allItems, and
                // publishResults alone changes visibleItems.
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<Commentary> filteredItems = filterItems(constraint);

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filteredItems;
                    filterResults.count = filteredItems.size();
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the main thread, then replaces the visible rows and redraws the
                    // list.
                    visibleItems.clear();
                    visibleItems.addAll((List<Commentary>) results.values);
                    notifyDataSetChanged();
                }
            };
        }


        @Override
        public long getItemId(int position) {
            // Ids are positions in the current visible list, so they shift whenever the filter or
            // a removal changes it.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            Commentary item = getItem(position);
            // Type 1 marks header rows and 0 marks all other rows. getViewTypeCount returning 2
            // makes the ListView recycle each row only into rows of the same type.
            return "header".equals(item.type) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Commentary item = getItem(position);
            int viewType = getItemViewType(position);
            if (viewType == 0) {
                //contributor
                ContributorRowHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(parent.getContext(), AppResources.layout.content_drawer_row_default, null);
                    holder = new ContributorRowHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    // Because of per-type recycling, a reused view of type 0 always carries a
                    // ContributorRowHolder tag, which this cast relies on.
                    holder = (ContributorRowHolder) convertView.getTag();
                }

                holder.bind(item);
            } else {
                //header
                HeaderRowHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(parent.getContext(), AppResources.layout.content_drawer_row_header, null);
                    holder = new HeaderRowHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (HeaderRowHolder) convertView.getTag();
                }
                holder.titleText.setText(item.authorDisplayName);
            }
            return convertView;
        }


        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Headers are disabled, so they take no clicks or focus.
         */
        @Override
        public boolean isEnabled(int position) {
            Commentary item = getItem(position);
            return !"header".equals(item.type);
        }


        class HeaderRowHolder {
            TextDisplayable titleText;

            HeaderRowHolder(View view) {
                titleText = view.findViewById(AppResources.Id.title);
            }
        }

        /**
         * One holder per inflated row view. It also acts as the row's click listeners, and bind
         * changes which contributor those clicks refer to when the view is recycled.
         */
        class ContributorRowHolder implements View.OnClickListener, View.OnLongClickListener {
            TextDisplayable topText;
            TextDisplayable bottomText;
            FLMediaView icon;
            private Commentary commentary;
            FollowButton followButton;

            ContributorRowHolder(View view) {
                topText = view.findViewById(AppResources.Id.toptext);
                bottomText = view.findViewById(AppResources.Id.bottomtext);
                icon = view.findViewById(AppResources.Id.listview_icon);
                followButton = view.findViewById(AppResources.Id.follow_button);
                view.setBackgroundResource(AppResources.drawable.rich_item_grey_selector);
                view.setOnClickListener(ContributorRowHolder.this);
                view.setOnLongClickListener(this);

                // Forces a square icon of the row_icon_size dimension onto the shared row layout.
                int iconSize = FlipboardManager.getInstance().getResources().getDimensionPixelSize(AppResources.dimen.row_icon_size);
                ViewGroup.LayoutParams params = icon.getLayoutParams();
                params.width = iconSize;
                params.height = iconSize;

                icon.setVisibility(View.VISIBLE);
                followButton.setInverted(false);
                followButton.setFrom("magazine_contributors");

            }

            void bind(Commentary commentary) {
                this.commentary = commentary;
                topText.setText(commentary.authorDisplayName);
                bottomText.setText(commentary.authorUsername);
                // The image view is reset before loading, so a recycled row does not keep showing
                // the previous contributor's avatar while the new one loads.
                icon.reset();
                ImageLoader.with(MagazineContributorsFragment.this.getContext())
                        .circleCrop()
                        .placeholder(AppResources.drawable.avatar_default)
                        .load(commentary.authorImage)
                        .into(icon);
                // The follow button appears only for a signed-in (non-anonymous) user and a
                // contributor with at least one section link; the first link decides what is
                // followed.
                if (!FlipboardManager.getInstance().getUser().isAnonymous() && commentary.sectionLinks != null && !commentary.sectionLinks.isEmpty()) {
                    FeedSectionLink item = commentary.sectionLinks.get(0);
                    followButton.setSection(FlipboardManager.getInstance().getUser().getSectionFromLink(item));
                    followButton.setFeedId(section.getFeedId());
                    followButton.setVisibility(View.VISIBLE);
                } else {
                    followButton.setVisibility(View.GONE);
                }

            }

            @Override
            public void onClick(View v) {
                openContributorProfile(commentary);
            }

            /**
             * Returning false leaves the long press unconsumed. This happens when the user cannot
             * edit or when the row is the owner.
             */
            @Override
            public boolean onLongClick(View v) {
                if (!canEdit) {
                    return false;
                }
                if ("owner".equals(commentary.type)) {
                    //magazine owner editing is not permitted
                    return false;
                }
                confirmRemoval(commentary);
                return true;
            }

        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FlipboardActivity activity = getFlipboardActivity();
        if (activity != null) {
            // Hands the fragment's own toolbar to the host activity once the activity exists.
            activity.setToolbar(toolbar);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        String sectionId = args.getString("extra_section_id");
        // getOrCreateSection is called with the "magazine" type, so a section object is obtained
        // for the id even if the user has none yet.
        section = FlipboardManager.getInstance().getUser().getOrCreateSection(sectionId, "magazine", null, null, null, false);
        canEdit = section.isEditableBy(FlipboardManager.getInstance().getUser());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated into the toolbar, and the items are then pruned from the menu
        // passed in.
        toolbar.inflateMenu(AppResources.menu.contributors);
        if (!canEdit) {
            menu.removeItem(AppResources.Id.menu_invite_contributors);
        }
        // The count includes the two headers and the owner. Search therefore appears only with at
        // least 7 contributors, for example 7 contributors giving 10 rows.
        if (adapter.getCount() < 10) {
            menu.removeItem(AppResources.Id.menu_search);
        } else {
            final MenuItem searchItem = menu.findItem(AppResources.Id.menu_search);
            final SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String s) {
                    // Filters on every keystroke. Submitting returns false, which leaves the
                    // SearchView's default submit handling in place.
                    adapter.getFilter().filter(s);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String s) {
                    return false;
                }
            });
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // When the search field loses focus it collapses and the query is cleared. The
                    // empty query goes through onQueryTextChange and restores every row.
                    if (!hasFocus) {
                        searchItem.collapseActionView();
                        searchView.setQuery("", false);
                    }
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(AppResources.layout.magazine_contributors, container, false);
        toolbar = v.findViewById(AppResources.Id.toolbar);
        listView = v.findViewById(AppResources.Id.magazine_contributors_list);
        toolbar.setTitle(AppResources.string.manage_people_title);
        adapter = new ContributorsAdapter();
        // Rows are loaded before the adapter is attached, so the first layout already shows the
        // full list.
        adapter.load(section);
        listView.setAdapter(adapter);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FlipboardActivity activity = getFlipboardActivity();
        if (activity != null && item.getItemId() == AppResources.Id.menu_invite_contributors) {
            // Only the invite item is handled here; every selection is still passed on to super.
            MagazineHelperKt.inviteContributors(activity, section, null, "magazine_contributors");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen commits a removal that is still waiting on the undo snackbar, so a
        // dismissal that never arrives cannot lose it.
        commitPendingRemoval();
    }
}
