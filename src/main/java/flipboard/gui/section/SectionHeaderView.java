/*
 * Stacks a section screen's header: a toolbar and an optional topic bar laid out at the top, and
 * one header view plus a bottom divider laid out at the bottom. Callers install the toolbar with
 * setToolbar and add a header through addFranchiseHeader, addProfileHeader, addSpaceHeader or
 * addSectionBar. Each of these adds the header as a child and records it as headerView, the one
 * header that onMeasure and onLayout position. The divider is found in onFinishInflate and must
 * exist before any add method or showTopicBar runs. stackedHeaders, set by the profile and
 * section-bar headers, lets the toolbar overlap the header instead of adding to the height.
 */
package flipboard.gui.section;

import spaces.SpaceHeaderView;

import followers.FollowersView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import app.math.CommonUtils;
import app.math.StringFormatter;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.ads2.Navigation;

import com.flipboard.data.models.ValidSectionLink;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import flipboard.core.R;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.MetricBar;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.board.ProfileHeaderView;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemRenderHints;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Metric;
import flipboard.model.Note;
import flipboard.model.SidebarGroup;
import flipboard.service.AdManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.space.SectionFragment;
import flipboard.util.ImageLoader;

import ads.reporting.SectionActionsKt;

import community.GroupHeaderView;

import io.reactivex.rxjava3.functions.Consumer;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

public class SectionHeaderView extends MarginViewGroup {
    /**
     * Set only through setToolbar, which also swaps it in as a child.
     */
    private FLToolbar toolbar;
    /**
     * Null until showTopicBar runs; after that it is the same view as topicBarContent.
     */
    private View topicBar;
    private View topicBarContent;
    private View bottomLine;
    /**
     * Only the header most recently passed through an add method is measured and laid out here.
     */
    private View headerView;
    /**
     * When true, the height is the taller of the top bars and header-plus-divider, so the header
     * lies under the toolbar.
     */
    private boolean stackedHeaders;

    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a styled franchise header built from the underlying FeedItem, with its title, subtitle or promoted text,
     * logo and actions.
     *
     * @param section section the header is added to
     * @param header  FranchiseGroupItem
     */
    public void addFranchiseHeader(final Section section, FranchiseGroupItem header) {
        final Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with this as parent only to get layout params; addView at the end attaches it.
        View v = inflater.inflate(R.layout.actionbar_franchise, this, false);

        ConstraintLayout constraintLayout = v.findViewById(R.id.actionbar_franchise_constraint_root);

        final FLTextView promotedTextView = constraintLayout.findViewById(R.id.actionbar_franchise_promoted_text);
        FLTextView titleTextView = constraintLayout.findViewById(R.id.actionbar_franchise_title);
        FLTextView moreTextView = constraintLayout.findViewById(R.id.actionbar_franchise_more_text);
        FLChameleonImageView optOutView = constraintLayout.findViewById(R.id.actionbar_franchise_opt_out);
        final FLChameleonImageView headerImageView = constraintLayout.findViewById(R.id.actionbar_franchise_header_image);

        final String franchiseSectionTitle = header.title;
        final String remoteId = header.remoteId;
        final Note note = header.item.getReason();
        final FeedItem feedItem = header.item;
        titleTextView.setText(franchiseSectionTitle);

        String notice = null;
        final FeedSectionLink optOutSectionLink = feedItem.getOptOutSectionLink();
        // The opt-out button shows only when the item has an opt-out link, and its tap does
        // nothing without a section.
        if (optOutSectionLink != null) {
            optOutView.setVisibility(View.VISIBLE);
            optOutView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (section != null) {
                        menus.FranchiseOptOutKt.showFranchiseOptOut(getContext(), section, feedItem, optOutSectionLink, franchiseSectionTitle);
                    }
                }
            });
        } else {
            optOutView.setVisibility(View.GONE);
        }

        FeedItemRenderHints hints = feedItem.getGroupRenderHints();
        // Without render hints, the logo view keeps its layout's default visibility and no
        // subtitle is available.
        if (hints != null) {
            Image logo = hints.headerImage;
            // A logo hides both the "more" text and the opt-out button, even if the button was
            // made visible above.
            if (logo != null) {
                headerImageView.setVisibility(View.VISIBLE);
                // Ad logos load through the advertisement loader. A tap first reports a "logo"
                // click on any native custom template ad, then opens the advertiser's profile if
                // username and service are known, or else the author URL; with neither, no
                // listener is set.
                if (feedItem.getFlintAd() != null) {
                    ImageLoader.with(context).forAdvertisement().loadImage(logo).into(headerImageView);

                    if (feedItem.getAuthorUsername() != null && feedItem.getService() != null) {
                        headerImageView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (feedItem.getDfpNativeCustomTemplateAd() != null) {
                                    feedItem.getDfpNativeCustomTemplateAd().performClick("logo");
                                }
                                SectionLauncher.fromSectionDetailsWithUsage(Section.forUser(feedItem.getAuthorUsername(), feedItem.getService()).getRemoteId(), "profile", null, null, null, null, null, feedItem.findAdditionalUsage()).launchSection(context, "advertisement");
                            }
                        });
                    } else if (feedItem.getAuthorURL() != null) {
                        headerImageView.setOnClickListener(view -> {
                            if (feedItem.getDfpNativeCustomTemplateAd() != null) {
                                feedItem.getDfpNativeCustomTemplateAd().performClick("logo");
                            }
                            FlipboardUrlHandler.handleUrl(context, Uri.parse(feedItem.getAuthorURL()), "advertisement", null, feedItem.findAdditionalUsage());
                        });
                    }
                } else {
                    // Clearing the listener makes non-ad logos not clickable.
                    ImageLoader.with(context).loadImage(logo).into(headerImageView);
                    headerImageView.setOnClickListener(null);
                }
                moreTextView.setVisibility(View.GONE);
                optOutView.setVisibility(View.GONE);
            } else {
                headerImageView.setVisibility(View.GONE);
            }
        }

        // For ads the notice is the reason note if there is one, else "<presented by>
        // <advertiser>", using the presented_by string when the item has no prefix. With no
        // advertiser name there is no notice.
        if (feedItem.getFlintAd() != null) {
            if (note != null) {
                notice = note.getText();
            } else {
                String advertiser = feedItem.getAdvertiserName();
                if (advertiser != null) {
                    String presentedBy = feedItem.getPresentedBy();
                    if (presentedBy == null) {
                        presentedBy = context.getResources().getString(R.string.presented_by);
                    }
                    notice = presentedBy + " " + advertiser;
                }
            }
            // Ad notices keep their own letter case.
            promotedTextView.setAllCaps(false);
        } else if (hints != null) {
            notice = hints.subtitle;
        }

        // With no notice, the promoted line is hidden and the title's end is reattached to the
        // more text's start through a cloned ConstraintSet, letting the title wrap to two lines.
        if (CommonUtils.isBlank(notice)) {
            promotedTextView.setVisibility(View.GONE);
            ConstraintSet set = new ConstraintSet();
            set.clone(constraintLayout);
            set.connect(R.id.actionbar_franchise_title, ConstraintSet.END, R
                    .id.actionbar_franchise_more_text, ConstraintSet.START);
            set.applyTo(constraintLayout);
            titleTextView.setMaxLines(2);
        } else {
            promotedTextView.setVisibility(View.VISIBLE);
            promotedTextView.setText(notice);
        }

        // Without a remote id there is nothing to open, so "more" is hidden. Otherwise the root
        // gets a touch selector, and a tap on "more" opens the franchise section with the ad and
        // logs its click-tracking URLs.
        if (remoteId == null) {
            moreTextView.setVisibility(View.GONE);
        } else {
            constraintLayout.setBackgroundResource(R.drawable.rich_item_white_selector);
            moreTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SectionLauncher.fromSectionDetailsWithReferrer(remoteId, null, franchiseSectionTitle,
                            null, null,
                            feedItem.getFlintAd(), section).launchSection(context, "franchise_more");
                    AdManager.logAdClick(feedItem.getClickTrackingUrls(), feedItem.getFlintAd());
                }
            });
        }

        addView(v);
        headerView = v;
    }

    /**
     * Inflates a profile header with a metric bar, wires metric and follower taps, fills metrics
     * as sidebar groups arrive, then adds it as a stacked header with the divider shown.
     */
    public void addProfileHeader(final Section section) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.section_header_profile, this, false);

        final ProfileHeaderView profileHeader = v.findViewById(R.id.section_header_profile_header);
        final MetricBar metricBar = v.findViewById(R.id.section_header_profile_metric_bar);
        metricBar.setOnMetricClickListener(new Function1<String, Unit>() {
            @Override
            public Unit invoke(String type) {
                final String remoteId = section.getRemoteId();

                // Maps a tapped metric type to a destination; unknown types do nothing.
                switch (type) {
                    case "magazineCount": {
                        Navigation.openSectionMetadata(getContext(), section, "profile");
                        break;
                    }
                    case "packageCount": {
                        // Package and video lists are opened by a section id made from a fixed
                        // prefix plus the profile's remote id, and are skipped when that id is
                        // null.
                        if (remoteId != null) {
                            SectionLauncher launcher = SectionLauncher
                                    .fromSectionId("flipboard/list%2Fpackage%2F" + remoteId);
                            launcher.launchSection(getContext(), "profile");
                        }
                        break;
                    }
                    case "videos": {
                        if (remoteId != null) {
                            SectionLauncher launcher = SectionLauncher
                                    .fromSectionId("flipboard/list%2Fvideos%2F" + remoteId);
                            launcher.launchSection(getContext(), "profile");
                        }
                        break;
                    }
                    case "favorite": {
                        // Unlike the list cases, this passes the remote id on even when it is
                        // null.
                        Navigation.openCuratorLikes(getContext(), remoteId, "profile");
                        break;
                    }
                }
                return null;
            }
        });

        // Profiles whose service is "flipboard" get a placeholder metric while groups load; it is
        // removed as soon as a group with metrics arrives.
        if ("flipboard".equals(section.getService())) {
            Metric placeHolderMetric = new Metric("placeholder", "", 0, "");
            metricBar.addMetric(placeHolderMetric);
        }

        // Runs for each group list the section emits; groups without metrics are skipped.
        section.sidebarGroups().subscribe(new Consumer<List<SidebarGroup>>() {
            @Override
            public void accept(List<SidebarGroup> groups) {
                if (groups != null) {
                    for (SidebarGroup group : groups) {
                        if (group.metrics == null || group.metrics.isEmpty()) {
                            continue;
                        }

                        if ("flipboard".equals(section.getService())) {
                            metricBar.removeMetric("placeholder");
                        }

                        int metricsCount = 0;
                        List<Metric> displayMetrics = new ArrayList<>(group.metrics.size());
                        // The follower count goes to the profile header, not the bar. Of the rest,
                        // the first four in order are kept and fediverseFollowers is dropped:
                        // follower, articles, magazineCount, fediverseFollowers, videos, favorite,
                        // packageCount puts articles, magazineCount, videos and favorite in the
                        // bar.
                        for (Metric metric : group.metrics) {
                            if ("follower".equals(metric.getType())) {
                                String metricValueText = StringFormatter.format(getResources().getString(R.string.follower_header_view_placeholder_format), metric.getValue());
                                profileHeader.setFollowersCount(metricValueText);
                            } else if (metricsCount < 4 && !"fediverseFollowers".equals(metric.getType())) {
                                displayMetrics.add(metric);
                                metricsCount++;
                            }
                        }

                        // The callback is true only for "articles", and that metric is then
                        // selected; each group with metrics repeats this.
                        metricBar.addMetrics(displayMetrics, new Function1<String, Boolean>() {
                            @Override
                            public Boolean invoke(String type) {
                                return "articles".equals(type);
                            }
                        });
                        metricBar.setSelectedMetric("articles");
                    }
                }
            }
        });
        // A tap on the follower count opens a bottom sheet of the profile's followers.
        profileHeader.setOnFollowersClickListener(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                Context context = getContext();
                BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
                FollowersView profileBottomSheetView = new FollowersView(context, section.getRemoteId());
                bottomSheetDialog.setContentView(profileBottomSheetView.getView());
                bottomSheetDialog.show();
                return null;
            }
        });

        profileHeader.bindSection(section);

        addView(v);
        // The profile header is stacked, so the toolbar overlaps it in the measured height;
        // bottomLine must already have been found.
        stackedHeaders = true;
        bottomLine.setVisibility(VISIBLE);
        headerView = v;
    }

    /**
     * Binding is left to SpaceHeaderView, and stackedHeaders is not changed, so the header is
     * stacked only if an earlier call stacked it.
     */
    public void addSpaceHeader(Section section, Section infoSection, String description, List<ValidSectionLink> actions, SectionFragment.Callback callback, Function1<ValidSectionLink, Unit> onActionCallback) {
        SpaceHeaderView header = new SpaceHeaderView(getContext());
        header.bindSpace(section, infoSection, description, actions, callback, onActionCallback);
        addView(header);
        bottomLine.setVisibility(VISIBLE);
        headerView = header;
    }

    public FLToolbar getToolbar() {
        return toolbar;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // This is the only place bottomLine is assigned, and the add methods and showTopicBar
        // dereference it, so the inflated layout must contain bottom_line.
        bottomLine = findViewById(R.id.bottom_line);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        /*
         * Toolbar and topic bar go at the top, header view and bottom line at the bottom
         */
        int yStart = getPaddingTop();
        int xStart = getPaddingLeft();
        int width = r - l - getPaddingRight();

        // The toolbar and topic bar both start at yStart, so when both exist they share the top
        // edge.
        MarginViewGroup.layoutAtTop(toolbar, yStart, xStart, width, 1);
        MarginViewGroup.layoutAtTop(topicBar, yStart, xStart, width, 1);

        int yEnd = b - t - getPaddingBottom();
        // The divider is placed at the bottom edge and its returned size moves yEnd up, so the
        // header ends just above the divider.
        yEnd -= MarginViewGroup.layoutAtBottom(bottomLine, yEnd, xStart, width, 1);
        MarginViewGroup.layoutAtBottom(headerView, yEnd, xStart, width, 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureView(toolbar, widthMeasureSpec, heightMeasureSpec);
        measureView(topicBar, widthMeasureSpec, heightMeasureSpec);
        measureView(headerView, widthMeasureSpec, heightMeasureSpec);
        measureView(bottomLine, widthMeasureSpec, heightMeasureSpec);

        // Example: toolbar 56, topic bar 0, header 200, divider 1. Stacked gives max(56, 0, 200+1)
        // = 201; unstacked gives 56+0+200+1 = 257.
        int height = stackedHeaders ? Math.max(Math.max(MarginViewGroup.getOuterHeight(toolbar), MarginViewGroup.getOuterHeight(topicBar)), MarginViewGroup.getOuterHeight(headerView) + MarginViewGroup.getOuterHeight(bottomLine)) :
                MarginViewGroup.getOuterHeight(toolbar) + MarginViewGroup.getOuterHeight(topicBar) + MarginViewGroup.getOuterHeight(headerView) + MarginViewGroup.getOuterHeight(bottomLine);

        // The width is the spec size whatever the measure mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    public void setToolbar(FLToolbar toolbar) {
        // The previous toolbar is removed first, so only one toolbar is a child at a time.
        if (this.toolbar != null) {
            removeView(this.toolbar);
        }
        this.toolbar = toolbar;
        addView(toolbar);
    }

    @Override
    protected MarginLayoutParams generateDefaultLayoutParams() {
        // Children added without params, such as the space and group headers, get full width,
        // wrap-content height and MarginLayoutParams so margins can apply.
        return new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT);
    }

    public void showTopicBar(CharSequence title, int color, View.OnClickListener onUpListener, View.OnClickListener onMoreListener) {
        bottomLine.setVisibility(VISIBLE);
        // The bar is inflated once and reused; later calls only rebind the listeners, title and
        // color.
        if (topicBarContent == null) {
            topicBarContent = LayoutInflater.from(getContext()).inflate(R.layout.section_header_bar_topic, this, false);
            topicBar = topicBarContent;
            addView(topicBarContent);
        }

        TextView upButton = (TextView) topicBarContent.findViewById(R.id.section_header_bar_topic_up_button);
        upButton.setOnClickListener(onUpListener);
        // The same color is used for the up button, title and more button.
        upButton.setTextColor(color);

        TextView titleView = (TextView) topicBarContent.findViewById(R.id.section_header_bar_topic_title);
        titleView.setText(title);
        titleView.setTextColor(color);

        TextView moreButton = (TextView) topicBarContent.findViewById(R.id.section_header_bar_topic_more);
        moreButton.setOnClickListener(onMoreListener);
        moreButton.setTextColor(color);
    }

    /**
     * Like the profile header, this bar is stacked under the toolbar and shows the divider.
     */
    public void addSectionBar(Section section) {
        GroupHeaderView header = new GroupHeaderView(getContext());
        header.bindSection(section);
        addView(header);
        bottomLine.setVisibility(VISIBLE);
        headerView = header;
        stackedHeaders = true;
    }
}
