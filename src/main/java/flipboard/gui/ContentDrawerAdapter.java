/*
 * Turns a list of drawer items into list rows, choosing among several row layouts by each item's
 * numeric item type. getItemViewType and getView use the same type numbers, so every recycled view
 * handed back to getView has the layout and holder tag that its branch expects. The item list is
 * changed only on the main thread, by addItem, setItems and the loading-row methods, and each of
 * them calls notifyDataSetChanged. Taps on section rows and brick tiles go through
 * openContentGuide to launch a section with a "from" tag. Taps on the guide switcher rows open the
 * regional editions preference screen.
 */
package flipboard.gui;

import app.feed.text.UiUtils;

import app.math.DisplayUtils;

import app.math.StringFormatter;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flipboard.core.AppResources;
import flipboard.gui.section.AttributionBadgeView;
import flipboard.gui.section.SectionLauncher;
import flipboard.gui.section.item.AutoScrollCarouselView;
import flipboard.gui.section.item.NestedPagerTouchLayout;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigBrick;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher;
import flipboard.model.DualBrick;
import flipboard.model.SearchResultHeader;
import flipboard.model.SectionListItem;
import flipboard.model.TripleBrick;
import flipboard.preference.FLPreferenceActivity;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserSession;
import flipboard.util.FlipLog;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import app.ads2.ServiceIds;

public class ContentDrawerAdapter extends BaseAdapter {
    private static FlipLog log = FlipLog.getLog("contentdrawer");
    private final Context context;
    private LayoutInflater inflater;
    /**
     * The constructor keeps the caller's list object itself rather than a copy, so addItem,
     * setItems and the loading-row methods change that same list.
     */
    private List<ContentDrawerListItem> items;
    private final String packageName;
    private final boolean wrapCarousel;
    /**
     * When not null, this is appended to the "from" tag that openContentGuide passes to the
     * section launcher.
     */
    public String variant;
    /**
     * Holds the single placeholder row added by addLoadingItem. isEnabled compares rows against it
     * by identity, and removeLoadingItem removes it by identity.
     */
    private ContentDrawerListItem loadingItem;
    /**
     * Set to the last carousel that getView bound. setItems clears it, because the new items may
     * contain no carousel.
     */
    public AutoScrollCarouselView carouselView;
    /**
     * When true, setItems keeps only the folder items that have a remote id; see
     * filterRemoteFolders.
     */
    private boolean onlyRemoteFolders;

    /**
     * The inflater comes from the given context, while the package name comes from the application
     * context held by the manager singleton.
     */
    public ContentDrawerAdapter(Context context, List<ContentDrawerListItem> items, String variant, boolean wrapCarousel) {
        super();
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;

        // A null list becomes an empty list, so getCount and the position guards never have to
        // check for null.
        if (this.items == null) {
            this.items = new ArrayList<ContentDrawerListItem>();
        }
        this.packageName = FlipboardManager.getInstance().getApplicationContext().getPackageName();
        this.variant = variant;
        this.wrapCarousel = wrapCarousel;
    }

    /**
     * Throws a RuntimeException if called off the main looper's thread. Every method that changes
     * items calls this first, so the list never changes while the list view reads it on the main
     * thread.
     */
    private static void checkUiThread() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("Only the UI thread is allowed to do this");
        }
    }

    /**
     * Iterates over a copy of the input and returns a new list, leaving the input unchanged. Only
     * ConfigFolder items with a non-null remoteid survive, in their original order. Every other
     * item type is dropped, and an empty input gives an empty result.
     */
    private static List<ContentDrawerListItem> filterRemoteFolders(List<ContentDrawerListItem> list) {
        List<ContentDrawerListItem> copy = new ArrayList<ContentDrawerListItem>(list);
        List<ContentDrawerListItem> retval = new ArrayList<ContentDrawerListItem>();
        for (ContentDrawerListItem item : copy) {
            if (item instanceof ConfigFolder) {
                if (((ConfigFolder) item).remoteid != null) {
                    retval.add(item);
                }
            }
        }
        return retval;
    }

    /**
     * Appends to the end of the list and refreshes at once. There is no duplicate check, so adding
     * the same item twice shows two rows.
     */
    public void addItem(ContentDrawerListItem item) {
        checkUiThread();
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Adds at most one loading row: a second call while loadingItem is set does nothing. The row
     * is a SectionListItem titled with the localized loading string, and it goes at the end of the
     * current list.
     */
    public void addLoadingItem() {
        checkUiThread();
        if (loadingItem == null) {
            loadingItem = new SectionListItem();
            loadingItem.setTitle(context.getString(AppResources.string.loading));
            items.add(loadingItem);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Maps an item type to one of the view types 0 to 9, which must all stay below
     * getViewTypeCount. Item type 2 maps to 1, 13 to 8, 1 to 2, 10 to 4, 11 to 5 and 14 to 9. Type
     * 4 maps to 3 only when its section has a brick, and type 12 maps to 6 or 7 depending on the
     * header kind. Every other case, including type 4 without a brick, gets 0, the default row in
     * getView.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        // Positions past the end give type 0 instead of throwing.
        if (position < items.size() && !items.isEmpty()) {
            ContentDrawerListItem item = items.get(position);
            if (item.getItemType() == 2) {
                viewType = 1;
            } else if (item.getItemType() == 13) {
                viewType = 8;
            } else if (item.getItemType() == 1) {
                viewType = 2;
            } else if (item.getItemType() == 4) {
                // Type 4 items are assumed to be ConfigSection, and the same test on brick decides
                // between the bricks layout and the default row in getView.
                ConfigSection section = (ConfigSection) item;
                if (section.brick != null) {
                    viewType = 3;
                }
            } else if (item.getItemType() == 10) {
                viewType = 4;
            } else if (item.getItemType() == 11) {
                viewType = 5;
            } else if (item.getItemType() == 12) {
                // Top search headers and the other search headers inflate different layouts with
                // different holders in getView, so they need separate view types.
                SearchResultHeader resultHeader = (SearchResultHeader) item;
                if (resultHeader.type == SearchResultHeader.HeaderType.Top) {
                    viewType = 6;
                } else {
                    viewType = 7;
                }
            } else if (item.getItemType() == 14) {
                viewType = 9;
            }
        }
        return viewType;
    }

    /**
     * Must equal the number of distinct values getItemViewType can return (0 to 9). If it were
     * smaller, the list view could hand a view of one type to a row of another type.
     */
    @Override
    public int getViewTypeCount() {
        return 10;
    }

    /**
     * Ids are just positions, which change whenever items are inserted or removed, so they cannot
     * be stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public ContentDrawerListItem getItem(int position) {
        return items.get(position);
    }

    /**
     * The loading row, type 1 headers and type 12 search headers cannot be selected. Positions
     * past the end also report false.
     */
    @Override
    public boolean isEnabled(int position) {
        if (position < items.size() && !items.isEmpty()) {
            ContentDrawerListItem item = items.get(position);

            if (item == loadingItem) {
                return false;
            } else if (item.getItemType() == 1) {
                return false;
            } else if (item.getItemType() == 12) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Cached title view for type 1 header rows. It is stored as the row's tag so that recycled
     * rows skip findViewById.
     */
    static class HeaderHolder {
        TextDisplayable title;
    }

    /**
     * Title and arrow of the header row that carries the guide switcher. Both get the regional
     * editions click listener when the row is inflated.
     */
    static class GuideSwitcherHolder {
        FLTextView title;
        View arrow;
    }

    /**
     * Shared by three layouts: account rows fill only icon and the two texts, guide switcher rows
     * fill the two texts and rootContainer, and default rows fill everything except rootContainer.
     */
    static class RowHolder {
        TextDisplayable topText;
        TextDisplayable topTextSuffix;
        TextView middleText;
        TextDisplayable bottomText;
        FLMediaView icon;
        AttributionBadgeView badge;
        FLMediaView verifiedImage;
        TextDisplayable unreadCount;
        FollowButton followButton;
        View layout;
        ViewGroup rootContainer;
    }

    /**
     * Views of up to three brick tiles in one row. Dual and triple bricks show the second and
     * third tiles, and a single brick hides them.
     */
    static class BricksHolder {
        LinearLayout imageContainer;
        FLMediaView firstImage;
        FLMediaView secondImage;
        FLMediaView thirdImage;
        FLStaticTextView firstTitle;
        FLStaticTextView secondTitle;
        FLStaticTextView thirdTitle;
        FLStaticTextView firstAuthor;
        FLStaticTextView secondAuthor;
        FLStaticTextView thirdAuthor;
        View firstVideoIcon;
        View secondVideoIcon;
        View thirdVideoIcon;
        View secondTile;
        View thirdTile;
        View firstGradient;
        View secondGradient;
        View thirdGradient;
    }

    /**
     * Title and service icon of a top search result header.
     */
    static class SearchHeaderHolder {
        TextDisplayable title;
        FLMediaView icon;
    }

    /**
     * Title of a non-top search header, which reuses the plain header layout.
     */
    static class SearchTitleHolder {
        TextDisplayable title;
    }

    /**
     * Does nothing when no loading row is present. Otherwise it removes the row by identity and
     * clears the field, so a later addLoadingItem can add a new one.
     */
    public void removeLoadingItem() {
        checkUiThread();
        if (loadingItem != null) {
            items.remove(loadingItem);
            loadingItem = null;
            notifyDataSetChanged();
        }
    }

    /**
     * A null list is logged and ignored, so the current rows stay. An empty list clears the
     * drawer.
     */
    public void setItems(List<ContentDrawerListItem> itemsList) {
        checkUiThread();
        if (itemsList != null) {
            List<ContentDrawerListItem> realItems = itemsList;
            if (onlyRemoteFolders) {
                realItems = filterRemoteFolders(itemsList);
            }

            // Clears and refills the existing list object instead of replacing the field, so the
            // same list instance stays in use. The source is read before the clear, so the
            // caller's list is never emptied by it, unless it is the very list this adapter holds.
            items.clear();
            items.addAll(realItems);
            // The old carousel view belongs to the previous items; getView sets the field again
            // when a carousel row is bound.
            carouselView = null;
            this.notifyDataSetChanged();
        } else {
            FlipLog.main.warn("Tried to setItems to a null list in content drawer, ignoring");
        }
    }

    /**
     * Without a brick the section title is used as is. With a brick whose showTitle is false, the
     * title is empty, which leaves the tile text blank.
     */
    private String getSectionTitle(ConfigSection section) {
        String title = section.title;
        if (section.brick != null) {
            if (!section.brick.showTitle) {
                title = "";
            }
        }
        return title;
    }

    /**
     * Returns an empty string unless showTitle is set and the brick has a section; only then is
     * the section title used.
     */
    private String getBrickTitle(ConfigBrick brick) {
        String title = "";
        if (brick.showTitle) {
            if (brick.section != null) {
                title = brick.section.title;
            }
        }
        return title;
    }

    /**
     * A section without a brick always gets a byline when it has an author display name. With a
     * brick, showAuthor must also be true. The name goes through the localized byline format
     * string; otherwise the result is an empty string.
     */
    private String getSectionByline(ConfigSection section) {
        String author = "";
        if (section.brick == null || section.brick.showAuthor) {
            if (section.author != null && section.author.authorDisplayName != null) {
                author = StringFormatter.format(context.getResources().getString(AppResources.string
                        .toc_magazine_byline), section.author.authorDisplayName);
            }
        }
        return author;
    }

    /**
     * Same as getSectionByline but for a child brick: showAuthor, the brick's section, its author
     * and the display name must all be present, or the result is empty.
     */
    private String getBrickByline(ConfigBrick brick) {
        String author = "";
        if (brick.showAuthor) {
            if (brick.section != null) {
                if (brick.section.author != null) {
                    if (brick.section.author.authorDisplayName != null) {
                        author = StringFormatter.format(context.getResources().getString(AppResources.string
                                .toc_magazine_byline), brick.section.author.authorDisplayName);
                    }
                }
            }
        }
        return author;
    }

    /**
     * Builds the "from" tag by adding an underscore and the variant when one is set. For example,
     * variant "x" gives "simple_content_guide_x", and a null variant leaves
     * "simple_content_guide".
     */
    private void openContentGuide(Context context, ConfigSection section) {
        String from = "simple_content_guide";
        if (variant != null) {
            from += "_" + variant;
        }
        SectionLauncher.fromDrawerItem(section).launchSection(context, from);
    }

    /**
     * One listener instance, shared by every guide switcher row and header, opens the regional
     * editions preference screen with this adapter's context.
     */
    private View.OnClickListener regionalEditionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FLPreferenceActivity.launchForScreen(context, FLPreferenceActivity.TargetScreen.RegionalEditions);
        }
    };

    /**
     * Each branch either reuses convertView and reads its holder from the tag, or inflates a
     * layout and stores a new holder as the tag. It then binds the item into the holder's views.
     * Because recycled rows keep every visibility and listener set earlier, each branch sets the
     * visibility of the views it uses each time.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        // An out-of-range position returns convertView unchanged, which may be null.
        if (position >= items.size() || items.isEmpty()) {
            return convertView;
        }
        View viewToReturn = null;
        final ContentDrawerListItem item = items.get(position);

        // A type 14 carousel row is built in code rather than inflated. It has no holder tag; the
        // carousel is found again from the view tree.
        if (item.getItemType() == 14) {
            AutoScrollCarouselView asdView = null;
            if (convertView != null) {
                viewToReturn = convertView;
                // A recycled view must have the same shape as one built below: the carousel
                // itself, or a wrapper whose first child is the carousel. A view built with the
                // other wrapCarousel setting would fail this cast.
                asdView = wrapCarousel ? (AutoScrollCarouselView) ((ViewGroup) viewToReturn).getChildAt(0) : (AutoScrollCarouselView) viewToReturn;
            } else {
                asdView = new AutoScrollCarouselView(context);
                viewToReturn = asdView;
                if (wrapCarousel) {
                    NestedPagerTouchLayout wrapper = new NestedPagerTouchLayout(context);
                    wrapper.addView(asdView);
                    viewToReturn = wrapper;
                }
                // Only freshly built carousels get their fixed size: full width and 200 dp tall,
                // converted to pixels for the current screen density.
                viewToReturn.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(200f, context)));

                // On phones only, a small top padding separates the carousel from the row above.
                if (FlipboardManager.getInstance().isPhone()) {
                    viewToReturn.setPadding(0, context.getResources().getDimensionPixelSize(AppResources.dimen
                            .item_space_mini), 0, 0);
                }
            }
            // The carousel is rebound with this item's sections on every call, and the field
            // records it for callers.
            asdView.setCardSections(((CarouselCard) item).sections);
            carouselView = asdView;
        } else if (item.getItemType() == 11) {
            if (convertView != null) {
                viewToReturn = convertView;
            } else {
                viewToReturn = inflater.inflate(AppResources.layout.content_drawer_row_loading, container, false);
            }
        } else if (item.getItemType() == 13) {
            final GuideSwitcherHolder holder;
            if (convertView != null) {
                viewToReturn = convertView;
                holder = (GuideSwitcherHolder) viewToReturn.getTag();
            } else {
                viewToReturn = inflater.inflate(AppResources.layout.content_drawer_row_header_with_guide_switcher,
                        container, false);
                holder = new GuideSwitcherHolder();
                holder.title = (FLTextView) viewToReturn.findViewById(AppResources.Id.toptext);
                holder.arrow = viewToReturn.findViewById(AppResources.Id.arrowDown);
                // Title and arrow get their listeners only on inflate; recycled rows keep them
                // from the first binding.
                holder.title.setOnClickListener(regionalEditionsClickListener);
                holder.arrow.setOnClickListener(regionalEditionsClickListener);
                viewToReturn.setTag(holder);
            }

            // Only the title is rebound from the nested guide switcher item; the arrow needs no
            // per-row data.
            ContentDrawerListItemHeaderWithGuideSwitcher headerWithGuideSwitcher = (ContentDrawerListItemHeaderWithGuideSwitcher) item;
            holder.title.setText(headerWithGuideSwitcher.guideSwitcherItem.getTitle());

        } else if (item.getItemType() == 1) {
            final HeaderHolder holder;
            if (convertView != null) {
                viewToReturn = convertView;
                holder = (HeaderHolder) viewToReturn.getTag();
            } else {
                viewToReturn = inflater.inflate(AppResources.layout.content_drawer_row_header, container, false);
                holder = new HeaderHolder();
                holder.title = (TextDisplayable) viewToReturn.findViewById(AppResources.Id.title);
                viewToReturn.setTag(holder);
            }
            ContentDrawerListItemHeader header = (ContentDrawerListItemHeader) item;
            // Made visible first, because a recycled header may have been hidden by the branch
            // below.
            holder.title.setVisibility(View.VISIBLE);
            // A header whose category equals the localized add-more-favorites title (ignoring
            // case) shows the user's account name for the "flipboard" service, falling back to the
            // screen name when the name is empty. It is hidden if there is no such account. All
            // other headers show their own title.
            if (header.category != null && header.category.equalsIgnoreCase(context.getResources().getString(AppResources.string.add_more_favorites_title))) {
                UserSession user = FlipboardManager.getInstance().getUser();
                if (user.hasAccount("flipboard")) {
                    Account account = user.findAccountByService("flipboard");
                    String accountName = account.getName();
                    if (TextUtils.isEmpty(accountName)) {
                        accountName = account.getScreenName();
                    }
                    ((HeaderHolder) holder).title.setText(accountName);
                } else {
                    ((HeaderHolder) holder).title.setVisibility(View.GONE);
                }
            } else {
                holder.title.setText(header.title);
            }
        } else if (item.getItemType() == 2) {
            // Account rows use their own layout. A recycled row resets its icon first, so the old
            // image does not show while the new one loads.
            final RowHolder holder;
            if (convertView != null) {
                viewToReturn = convertView;
                holder = (RowHolder) viewToReturn.getTag();
                holder.icon.reset();
            } else {
                viewToReturn = inflater.inflate(AppResources.layout.content_drawer_row_account, container, false);
                holder = new RowHolder();
                viewToReturn.setTag(holder);
                holder.icon = (FLMediaView) viewToReturn.findViewById(AppResources.Id.listview_icon);
                holder.topText = (TextDisplayable) viewToReturn.findViewById(AppResources.Id.toptext);
                holder.bottomText = (TextDisplayable) viewToReturn.findViewById(AppResources.Id.bottomtext);
            }
            holder.icon.setVisibility(View.VISIBLE);
            final FLMediaView icon = holder.icon;
            log.debug("o.getIcon %s", item.getIcon());
            ImageLoader.with(inflater.getContext())
                    .load(item.getIcon())
                    .into(icon);
            // The icon size is forced to the square account icon dimension. The params object is
            // changed in place, without another setLayoutParams call.
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.width = context.getResources().getDimensionPixelSize(AppResources.dimen.content_drawer_flaccount_icon_size);
            params.height = context.getResources().getDimensionPixelSize(AppResources.dimen.content_drawer_flaccount_icon_size);

            final TextDisplayable topText = holder.topText;
            topText.setText(item.getName());

            final TextDisplayable bottomText = holder.bottomText;
            bottomText.setText(item.getDescription());
        } else if (item.getItemType() == 4 && ((ConfigSection)item).brick != null) {
            final ConfigSection section = (ConfigSection) item;
            final BricksHolder holder;
            if (convertView != null) {
                viewToReturn = convertView;
                holder = (BricksHolder) viewToReturn.getTag();
            } else {
                viewToReturn = inflater.inflate(AppResources.layout.content_drawer_row_bricks, container, false);
                holder = new BricksHolder();
                viewToReturn.setTag(holder);

                // Each tile is a copy of one tile layout, so the same child ids are looked up
                // inside each tile view rather than in the whole row.
                holder.secondTile = viewToReturn.findViewById(AppResources.Id.secondSectionTile);
                holder.thirdTile = viewToReturn.findViewById(AppResources.Id.thirdSectionTile);
                View firstSectionTile = viewToReturn.findViewById(AppResources.Id.firstSectionTile);
                View secondSectionTile = holder.secondTile;
                View thirdSectionTile = holder.thirdTile;
                Context ctx = inflater.getContext();
                holder.firstImage = (FLMediaView) firstSectionTile.findViewById(AppResources.Id.brickImage);
                // Every brick image gets the selector drawable as its foreground once, at inflate
                // time.
                holder.firstImage.setForeground(UiUtils.getDrawableRes(ctx,AppResources.drawable.rich_item_white_selector));
                holder.secondImage = (FLMediaView) secondSectionTile.findViewById(AppResources.Id.brickImage);
                holder.secondImage.setForeground(UiUtils.getDrawableRes(ctx,AppResources.drawable.rich_item_white_selector));
                holder.thirdImage = (FLMediaView) thirdSectionTile.findViewById(AppResources.Id.brickImage);
                holder.thirdImage.setForeground(UiUtils.getDrawableRes(ctx,AppResources.drawable.rich_item_white_selector));
                holder.firstTitle = (FLStaticTextView) firstSectionTile.findViewById(AppResources.Id.brickTitle);
                holder.secondTitle = (FLStaticTextView) secondSectionTile.findViewById(AppResources.Id.brickTitle);
                holder.thirdTitle = (FLStaticTextView) thirdSectionTile.findViewById(AppResources.Id.brickTitle);
                holder.firstAuthor = (FLStaticTextView) firstSectionTile.findViewById(AppResources.Id.brickAuthor);
                holder.secondAuthor = (FLStaticTextView) secondSectionTile.findViewById(AppResources.Id.brickAuthor);
                holder.thirdAuthor = (FLStaticTextView) thirdSectionTile.findViewById(AppResources.Id.brickAuthor);
                holder.firstVideoIcon = firstSectionTile.findViewById(AppResources.Id.brickVideoIcon);
                holder.secondVideoIcon = secondSectionTile.findViewById(AppResources.Id.brickVideoIcon);
                holder.thirdVideoIcon = thirdSectionTile.findViewById(AppResources.Id.brickVideoIcon);
                holder.imageContainer = (LinearLayout) viewToReturn.findViewById(AppResources.Id.brickImageContainer);
                holder.firstGradient = firstSectionTile.findViewById(AppResources.Id.brick_gradient);
                holder.secondGradient = secondSectionTile.findViewById(AppResources.Id.brick_gradient);
                holder.thirdGradient = thirdSectionTile.findViewById(AppResources.Id.brick_gradient);
            }

            // The first tile always shows the section's own brick image, cropped, with a gray
            // placeholder until it loads.
            FLMediaView image = holder.firstImage;
            image.reset();

            ImageLoader.with(context)
                    .load(section.brick.getImageURL())
                    .crop()
                    .placeholder(AppResources.drawable.light_gray_box)
                    .into(image);


            holder.firstAuthor.setText(this.getSectionByline(section));
            holder.firstTitle.setText(this.getSectionTitle(section));
            holder.firstVideoIcon.setVisibility(section.videoIcon ? View.VISIBLE : View.GONE);

            // The gradient is shown only when the tile shows some text, an author or a title.
            boolean showGradient = section.brick.showAuthor || section.brick.showTitle;
            holder.firstGradient.setVisibility(showGradient ? View.VISIBLE : View.GONE);

            // scale the brick to the container width minus its horizontal padding
            if (container.getWidth() > 0 && section.brick.width > 0) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
                float layoutWidth = container.getWidth() - (holder.imageContainer.getPaddingLeft() + holder.imageContainer.getPaddingRight());
                float brickWidth = section.brick.width;
                float brickHeight = section.brick.height;
                // The brick keeps its aspect ratio and fills the usable width. For example, a 1080
                // px container with 24 px padding on each side gives 1032 px; a 516 by 300 brick
                // then has a ratio of 2.0 and becomes 1032 by 600 px. The click listener is
                // attached only inside this block, so a row bound before the container has a width
                // has no tap action on its first image.
                float ratio = layoutWidth / brickWidth;
                if (params == null) {
                    params = new RelativeLayout.LayoutParams(Math.round(brickWidth * ratio), Math.round(brickHeight * ratio));
                } else {
                    params.width = Math.round(brickWidth * ratio);
                    params.height = Math.round(brickHeight * ratio);
                }
                image.setLayoutParams(params);

                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openContentGuide(context, section);
                    }
                });
            }
            // A dual brick shows two tiles side by side when it has a child brick; the third tile
            // is GONE so it takes no space.
            if (section.brick.isDualBrick()) {
                DualBrick dualBrick = (DualBrick) section.brick;
                if (dualBrick.childBrick != null) {
                    int width = holder.firstImage.getLayoutParams().width;
                    int height = holder.firstImage.getLayoutParams().height;
                    // Each size is halved with integer division. Going on from the 1032 by 600
                    // example, the first and second images each become 516 by 300. These sizes are
                    // only set when both are positive.
                    if (width > 0 && height > 0) {
                        holder.firstImage.getLayoutParams().width = width / 2;
                        holder.firstImage.getLayoutParams().height = height / 2;
                        log.debug("dual brick padding %s", holder.secondImage.getPaddingLeft());
                        holder.secondImage.getLayoutParams().width = holder.firstImage.getLayoutParams().width;
                        holder.secondImage.getLayoutParams().height = holder.firstImage.getLayoutParams().height;
                    }

                    FLMediaView image2 = holder.secondImage;
                    image2.reset();

                    ImageLoader.with(context)
                            .load(dualBrick.childBrick.getImageURL())
                            .crop()
                            .placeholder(AppResources.drawable.light_gray_box)
                            .into(image2);

                    holder.secondTile.setVisibility(View.VISIBLE);
                    holder.thirdTile.setVisibility(View.GONE);
                    holder.secondAuthor.setText(this.getBrickByline(dualBrick.childBrick));
                    holder.secondTitle.setText(this.getBrickTitle(dualBrick.childBrick));
                    holder.secondVideoIcon.setVisibility(dualBrick.childBrick.section.videoIcon ? View.VISIBLE : View.GONE);
                    boolean secondShowGradient = dualBrick.childBrick.showAuthor || dualBrick.childBrick.showTitle;
                    holder.secondGradient.setVisibility(secondShowGradient ? View.VISIBLE : View.GONE);
                    holder.secondImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openContentGuide(context, dualBrick.childBrick.section);
                        }
                    });
                } else {
                    // Without a child brick, the second tile is INVISIBLE rather than GONE, so the
                    // first tile keeps its half-width spot.
                    holder.secondTile.setVisibility(View.INVISIBLE);
                    holder.thirdTile.setVisibility(View.GONE);
                }
            } else if (section.brick.isTripleBrick()) {
                // Clears any row-level listener, so only the tile images react to taps.
                viewToReturn.setOnClickListener(null);

                int width = holder.firstImage.getLayoutParams().width;
                int height = holder.firstImage.getLayoutParams().height;
                if (width > 0 && height > 0) {
                    holder.firstImage.getLayoutParams().width = width / 3;
                    // The width becomes a third, and the height becomes a third minus the minimum
                    // header title size. For example, 1032 by 600 with a 40 px dimension gives 344
                    // by 160. The second and third images then copy the first image's size.
                    holder.firstImage.getLayoutParams().height = height / 3 - this.context.getResources().getDimensionPixelSize(AppResources.dimen.header_title_minimum);
                    holder.thirdImage.getLayoutParams().width = holder.secondImage.getLayoutParams().width = holder.firstImage.getLayoutParams().width;
                    holder.thirdImage.getLayoutParams().height = holder.secondImage.getLayoutParams().height = holder.firstImage.getLayoutParams().height;
                }

                TripleBrick tripleBrick = (TripleBrick) section.brick;
                // With both extra columns present, all three tiles show, each with its own image,
                // byline, title, video icon, gradient and click target.
                if (tripleBrick.secondColumn != null && tripleBrick.thirdColumn != null) {
                    FLMediaView image2 = holder.secondImage;
                    image2.reset();

                    ImageLoader.with(context)
                            .load(tripleBrick.secondColumn.getImageURL())
                            .crop()
                            .placeholder(AppResources.drawable.light_gray_box)
                            .into(image2);


                    FLMediaView image3 = holder.thirdImage;
                    image3.reset();

                    ImageLoader.with(context)
                            .load(tripleBrick.thirdColumn.getImageURL())
                            .crop()
                            .placeholder(AppResources.drawable.light_gray_box)
                            .into(image3);


                    // make sure both columns are showing

                    holder.secondImage.setVisibility(View.VISIBLE);
                    holder.thirdImage.setVisibility(View.VISIBLE);
                    holder.secondTile.setVisibility(View.VISIBLE);
                    holder.thirdTile.setVisibility(View.VISIBLE);

                    holder.secondAuthor.setText(this.getBrickByline(tripleBrick.secondColumn));
                    holder.secondTitle.setText(this.getBrickTitle(tripleBrick.secondColumn));
                    holder.secondVideoIcon.setVisibility(tripleBrick.secondColumn.section.videoIcon ? View.VISIBLE :
                            View.GONE);
                    holder.thirdAuthor.setText(this.getBrickByline(tripleBrick.thirdColumn));
                    holder.thirdTitle.setText(this.getBrickTitle(tripleBrick.thirdColumn));
                    holder.thirdVideoIcon.setVisibility(tripleBrick.thirdColumn.section.videoIcon ? View.VISIBLE : View.GONE);

                    boolean secondShowGradient = tripleBrick.secondColumn.showAuthor || tripleBrick.secondColumn.showTitle;
                    holder.secondGradient.setVisibility(secondShowGradient ? View.VISIBLE : View.GONE);
                    boolean thirdShowGradient = tripleBrick.thirdColumn.showAuthor || tripleBrick.thirdColumn.showTitle;
                    holder.thirdGradient.setVisibility(thirdShowGradient ? View.VISIBLE : View.GONE);

                    holder.secondImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openContentGuide(context, tripleBrick.secondColumn.section);
                        }
                    });

                    holder.thirdImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openContentGuide(context, tripleBrick.thirdColumn.section);
                        }
                    });
                } else if (tripleBrick.secondColumn != null) {

                    FLMediaView image2 = holder.secondImage;
                    image2.reset();

                    ImageLoader.with(context)
                            .load(tripleBrick.secondColumn.getImageURL())
                            .crop()
                            .placeholder(AppResources.drawable.light_gray_box)
                            .into(image2);


                    // hide the third column
                    holder.secondImage.setVisibility(View.VISIBLE);
                    holder.thirdImage.setVisibility(View.INVISIBLE);
                    holder.secondTile.setVisibility(View.VISIBLE);
                    holder.thirdTile.setVisibility(View.INVISIBLE);

                    holder.secondAuthor.setText(this.getBrickByline(tripleBrick.secondColumn));
                    holder.secondTitle.setText(this.getBrickTitle(tripleBrick.secondColumn));
                    holder.secondVideoIcon.setVisibility(tripleBrick.secondColumn.section.videoIcon ? View.VISIBLE :
                            View.GONE);

                    boolean secondShowGradient = tripleBrick.secondColumn.showAuthor || tripleBrick.secondColumn.showTitle;
                    holder.secondGradient.setVisibility(secondShowGradient ? View.VISIBLE : View.GONE);

                    // Only this branch tags the second image with its section; no other code here
                    // reads that tag.
                    holder.secondImage.setTag(tripleBrick.secondColumn.section);
                    holder.secondImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openContentGuide(context, tripleBrick.secondColumn.section);
                        }
                    });
                } else {
                    // With neither extra column, the second and third images are reset so no image
                    // from an earlier row remains, and both tiles keep their space while
                    // invisible.
                    holder.secondImage.reset();
                    holder.thirdImage.reset();
                    holder.secondImage.setVisibility(View.INVISIBLE);
                    holder.thirdImage.setVisibility(View.INVISIBLE);
                    holder.secondTile.setVisibility(View.INVISIBLE);
                    holder.thirdTile.setVisibility(View.INVISIBLE);
                }
            } else {
                // Any other brick kind is a single tile, so the other two tiles are GONE.
                holder.secondTile.setVisibility(View.GONE);
                holder.thirdTile.setVisibility(View.GONE);
            }

        } else if (item.getItemType() == 10) {
            final RowHolder holder;
            log.debug("item type guideswitch convertview %s - %s", convertView, convertView != null ? convertView.getTag() : null);
            // A recycled guide switcher row is reused only if its root container has already been
            // measured to a non-zero width. Otherwise a fresh row is inflated.
            if (convertView != null && ((RowHolder)convertView.getTag()).rootContainer.getWidth() > 0) {
                viewToReturn = convertView;
                holder = (RowHolder) viewToReturn.getTag();
            } else {
                viewToReturn = inflater.inflate(AppResources.layout.content_drawer_row_guideswitcher, container, false);
                holder = new RowHolder();
                viewToReturn.setTag(holder);
                holder.topText = (TextDisplayable) viewToReturn.findViewById(AppResources.Id.toptext);
                holder.bottomText = (TextDisplayable) viewToReturn.findViewById(AppResources.Id.bottomtext);
                holder.rootContainer = (ViewGroup) viewToReturn.findViewById(AppResources.Id.root_container);
            }

            // Clicks are taken by the root container, not the whole row, and they go to the
            // regional editions screen.
            holder.topText.setText(item.getTitle());
            holder.bottomText.setText(item.getDescription());
            holder.rootContainer.setOnClickListener(regionalEditionsClickListener);
            log.debug("parent %s and root %s", container.getWidth(), holder.rootContainer.getWidth());
            // The fix is applied only when the parent already has a width but the root does not,
            // so each new row gets its layout params and a layout pass only once.
            if (container.getWidth() > 0 && holder.rootContainer.getWidth() == 0) {
                // give the unmeasured root layout params so it takes on a width
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.rootContainer.setLayoutParams(params);
                holder.rootContainer.requestLayout();
            }
        } else if (item.getItemType() == 12) {
            SearchResultHeader header = (SearchResultHeader) item;
            // Top headers show a title and the icon of the header's service. Other search headers
            // show a title with the category prefix removed.
            if (header.type == SearchResultHeader.HeaderType.Top) {
                SearchHeaderHolder holder = null;
                if (convertView != null) {
                    viewToReturn = convertView;
                    holder = (SearchHeaderHolder) viewToReturn.getTag();
                } else {
                    viewToReturn = inflater.inflate(AppResources.layout.content_drawer_row_search_header, container,
                            false);
                    holder = new SearchHeaderHolder();
                    holder.icon = (FLMediaView) viewToReturn.findViewById(AppResources.Id.icon);
                    holder.title = (TextDisplayable) viewToReturn.findViewById(AppResources.Id.title);
                    viewToReturn.setTag(holder);
                }

                ((SearchHeaderHolder) holder).title.setText(header.title);

                // The icon is shown only when the service config exists and has an icon URL;
                // otherwise the icon view is GONE so a recycled icon does not stay.
                ConfigService configService = FlipboardManager.getInstance().getConfigService(header.service);
                if (configService != null && configService.getIcon() != null) {
                    ImageLoader.with(inflater.getContext())
                            .load(configService.getIcon())
                            .into(((SearchHeaderHolder) holder).icon);
                    ((SearchHeaderHolder) holder).icon.setVisibility(View.VISIBLE);
                } else {
                    ((SearchHeaderHolder) holder).icon.setVisibility(View.GONE);
                }

            } else {
                SearchTitleHolder holder = null;
                if (convertView != null) {
                    viewToReturn = convertView;
                    holder = (SearchTitleHolder) viewToReturn.getTag();
                } else {
                    viewToReturn = inflater.inflate(AppResources.layout.content_drawer_row_header, container,
                            false);
                    holder = new SearchTitleHolder();
                    holder.title = (TextDisplayable) viewToReturn.findViewById(AppResources.Id.title);
                    viewToReturn.setTag(holder);
                }

                String title = header.title;
                // If the title starts with the category list text, that prefix is cut off and the
                // rest trimmed. For example, title "Tech  Gadgets" with category list "Tech" gives
                // "Gadgets". Titles without the prefix stay unchanged.
                if (title.startsWith(header.categoryList)) {
                    title = title.substring(header.categoryList.length()).trim();
                }

                ((SearchTitleHolder) holder).title.setText(title);
            }
        } else {
            // Fallback row for all remaining item types, including type 4 without a brick. It
            // reuses the holder and resets the icon on recycle, as the account rows do.
            final RowHolder holder;
            if (convertView != null) {
                viewToReturn = convertView;
                holder = (RowHolder) viewToReturn.getTag();
                holder.icon.reset();
            } else {
                viewToReturn = inflater.inflate(AppResources.layout.content_drawer_row_default, container, false);
                holder = new RowHolder();
                viewToReturn.setTag(holder);
                holder.topText = (TextDisplayable) viewToReturn.findViewById(AppResources.Id.toptext);
                holder.topTextSuffix = (TextDisplayable) viewToReturn.findViewById(AppResources.Id.toptext_suffix);
                holder.middleText = (TextView) viewToReturn.findViewById(AppResources.Id.content_drawer_row_default_middle_text);
                holder.bottomText = (TextDisplayable) viewToReturn.findViewById(AppResources.Id.bottomtext);
                holder.verifiedImage = (FLMediaView) viewToReturn.findViewById(AppResources.Id.verified_image);
                holder.icon = (FLMediaView) viewToReturn.findViewById(AppResources.Id.listview_icon);
                holder.badge = (AttributionBadgeView) viewToReturn.findViewById(AppResources.Id.content_drawer_row_default_avatar_badge);
                holder.unreadCount = (TextDisplayable) viewToReturn.findViewById(AppResources.Id.unreadCount);
                holder.followButton = (FollowButton) viewToReturn.findViewById(AppResources.Id.follow_button);
                holder.layout = viewToReturn.findViewById(AppResources.Id.content_drawer_row_default_layout);
            }

            if (item instanceof ConfigSection) {
                final ConfigSection configSection = (ConfigSection) item;
                // The follow button needs a Section object. The user's section with the same
                // remote id is used if one exists; otherwise a new Section built from this config
                // is registered as pending with the user, so later lookups find the same object.
                String sectionId = String.valueOf(configSection.remoteid);
                Section localSection = FlipboardManager.getInstance().getUser().findSectionByRemoteId(sectionId);
                if (localSection == null) {
                    // Create temporary Section
                    localSection = new Section(configSection);
                    FlipboardManager.getInstance().getUser().addPendingSection(localSection);
                }
                holder.followButton.setVisibility(View.VISIBLE);
                // The follow button reports the same base "from" tag as openContentGuide, but
                // without the variant suffix.
                holder.followButton.setFrom("simple_content_guide");
                holder.followButton.setSection(localSection);

                // Only ConfigSection rows get a click listener on the inner layout. For other
                // items the follow button is hidden, but a recycled layout keeps any listener
                // bound earlier.
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openContentGuide(context, configSection);
                    }
                });
            } else {
                holder.followButton.setVisibility(View.GONE);
            }

            final TextDisplayable topText = holder.topText;
            TextView middleText = holder.middleText;
            final TextDisplayable bottomText = holder.bottomText;
            final FLMediaView icon = holder.icon;
            AttributionBadgeView badge = holder.badge;
            // Profile-feed sections get round avatars with the default avatar placeholder; all
            // other rows use the gray box.
            boolean isProfile = item instanceof ConfigSection && "profile".equals(((ConfigSection)item).feedType);
            if (topText != null) {
                String text = item.getName();
                // Three service ids get a fixed display name with a beta suffix in place of the
                // item's own name; all other items show getName.
                if (item instanceof ConfigService) {
                    String id = ((ConfigService) item).id;
                    if ("bluesky".equals(id)) {
                        text = "Bluesky (beta)";
                    } else if ("pixelfed".equals(id)) {
                        text = "Pixelfed (beta)";
                    } else if ("mastodon".equals(id)) {
                        text = "Mastodon (beta)";
                    }
                }
                topText.setText(text);
                // Disabled items are drawn in the theme's tertiary text color and the rest in the
                // primary one, set each time so recycled rows lose the old color.
                topText.setTextColor(UiUtils.resolveThemeColor(context, item.isDisabled() ? AppResources.attr.textTertiary : AppResources.attr.textPrimary));
            }

            if (bottomText != null) {
                // An empty or null description hides the bottom line instead of leaving a blank
                // gap.
                if (item.getDescription() != null && !item.getDescription().isEmpty()) {
                    bottomText.setVisibility(View.VISIBLE);
                    bottomText.setText(item.getDescription());
                } else {
                    bottomText.setVisibility(View.GONE);
                }
            }
            if (icon != null && item.getIcon() != null) {
                icon.setVisibility(View.VISIBLE);
                String logo = item.getIcon();
                if (logo != null) {
                    // remote icons start with http; anything else gets a placeholder
                    if (logo.startsWith("http")) {
                        // Only icon strings that start with "http" are loaded, as circles for
                        // profiles. Any other non-null string shows the static placeholder.
                        ImageLoader.ImageRequestBuilder builder = ImageLoader.with(inflater.getContext());
                        if (isProfile) {
                            builder.circle().placeholder(AppResources.drawable.avatar_default);
                        } else {
                            builder.placeholder(AppResources.drawable.light_gray_box);
                        }
                        builder.load(logo).into(icon);
                    } else {
                        icon.reset();
                        icon.setImageResource(isProfile ? AppResources.drawable.avatar_default : AppResources.drawable.light_gray_box);
                    }
                } else if (item instanceof ConfigSection) {
                    ConfigSection configSection = (ConfigSection) item;
                    if (configSection.remoteid != null) {
                        ConfigService acctService = FlipboardManager.getInstance().getConfigService(String.valueOf(configSection.remoteid));
                        if (acctService != null) {
                            ImageLoader.ImageRequestBuilder builder = ImageLoader.with(inflater.getContext());
                            if (isProfile) {
                                builder.circle().placeholder(AppResources.drawable.avatar_default);
                            } else {
                                builder.placeholder(AppResources.drawable.light_gray_box);
                            }
                            builder.load(acctService.getIcon()).into(icon);
                        }
                    } else {
                        icon.reset();
                        icon.setImageResource(isProfile ? AppResources.drawable.avatar_default : AppResources.drawable.light_gray_box);
                    }
                }
            } else {
                // When there is no icon string, the placeholder is shown instead. The icon is
                // reset first so an image bound to a recycled row does not return.
                icon.reset();
                icon.setImageResource(isProfile ? AppResources.drawable.avatar_default : AppResources.drawable.light_gray_box);
            }
            // Only sections of the "activity" service show a badge and a middle line. The badge
            // uses a URL derived from the user id when one is found, else the generic fediverse
            // attribution, and the middle line shows "@username". setTextOrHide is passed null
            // when there is no username.
            if (item instanceof ConfigSection) {
                ConfigSection cs = (ConfigSection) item;
                if ("activity".equals(cs.service)) {
                    String badgeFromUserId = ServiceIds.badgeUrlFor(cs.userid);
                    if (badgeFromUserId != null) {
                        badge.setBadgeUrl(badgeFromUserId);
                    } else {
                        badge.setAttribution(AttributionBadgeView.Attribution.SERVICE_FEDIVERSE);
                    }
                    badge.setVisibility(View.VISIBLE);
                    String fullName = cs.username;
                    UiUtils.setTextOrHide(middleText,(fullName != null ? "@" + fullName : null));
                } else {
                    badge.setVisibility(View.GONE);
                    middleText.setVisibility(View.GONE);
                }
            } else {
                badge.setVisibility(View.GONE);
                middleText.setVisibility(View.GONE);
            }
            TextDisplayable topTextSuffix = holder.topTextSuffix;
            // The suffix is always set, to null when the item has none, so a recycled row does not
            // keep an old suffix.
            if (topTextSuffix != null) {
                String suffix = item.getTitleSuffix();
                if (suffix != null) {
                    topTextSuffix.setText(suffix);
                } else {
                    topTextSuffix.setText(null);
                }
            }

            // The service id goes through String.valueOf, so a null service is looked up as the
            // text "null". The result is used below for the verified image and for unread counts.
            ConfigService serviceA = FlipboardManager.getInstance().getConfigService(String.valueOf(item.getService()));

            FLMediaView verifiedImage = holder.verifiedImage;
            if (verifiedImage != null) {
                // The verified mark needs both the verified flag and a service; its image comes
                // from that service's verified image URL or its default.
                if (item.isVerified() && item.getService() != null) {
                    ImageLoader.with(inflater.getContext())
                            .load(serviceA.getVerifiedImageURLOrDefault())
                            .into(verifiedImage);
                    verifiedImage.setVisibility(View.VISIBLE);
                } else {
                    verifiedImage.setVisibility(View.GONE);
                }
            }

            TextDisplayable unreadCountView = holder.unreadCount;
            // Counts are shown only for services that support them and only when positive. For
            // example, 42 shows "42", 1000 or more shows "999+", and zero hides the view.
            if (serviceA.supportsUnreadCounts) {
                if (item.getUnreadCount() > 0) {
                    String unreadText;
                    if (item.getUnreadCount() >= 1000) {
                        unreadText = "999+";
                    } else {
                        unreadText = Integer.toString(item.getUnreadCount());
                    }
                    unreadCountView.setText(unreadText);
                    unreadCountView.setVisibility(View.VISIBLE);
                } else {
                    unreadCountView.setVisibility(View.GONE);
                }
            } else {
                unreadCountView.setVisibility(View.GONE);
            }

            // Checked last so that it overrides the icon visibility set in the steps above.
            if (item.hideImageURL()) {
                icon.setVisibility(View.GONE);
            }
        }

        // INVISIBLE keeps the row's space in the list. The explicit VISIBLE branch is needed
        // because a recycled view may have been made invisible for another item.
        if (item.isInvisible()) {
            viewToReturn.setVisibility(View.INVISIBLE);
        } else {
            viewToReturn.setVisibility(View.VISIBLE);
        }

        return viewToReturn;
    }
}
