/*
 * Stacks one row per item that refers to the bound item, each row showing the original item's
 * avatar, author name, a date and service subtitle, and body text. bindItem inflates a ListItemRow
 * for each referring item and skips any whose original has neither plain text nor an excerpt.
 * onMeasure measures the rows, trims text lines from the longest rows when they overflow, and
 * stores a spacing value that onLayout then uses to spread the rows vertically. Each row observes
 * its item's primary item and refreshes its subtitle on the main thread when commentary changes,
 * and it stops observing when detached.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.time.DateFormatter;
import flipboard.core.AppResources;
import flipboard.gui.SourceLabelFormatter;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FlipLog;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Status item with status text and avatars.
 */
public class ListItemView extends ViewGroup implements ChildViewHolder {
    /**
     * Kept so that rows added later by bindItem get the same listener as rows that already exist.
     */
    private View.OnClickListener clickListener;
    /**
     * Extra vertical gap computed at the end of onMeasure and read by onLayout, so it reflects the
     * most recent measure pass.
     */
    private int spacing;

    public ListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isSelectable(int positionInList) {
        return false;
    }

    @Override
    public boolean isFullWidth() {
        return false;
    }

    @Override
    public FeedItem getItem() {
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void bindItem(Section originSection, Section section, FeedItem item) {
        List<FeedItem> items = item.getReferredByItems();
        for (FeedItem referred: items) {
            // Inflated with no parent, and the cast needs the layout's root to be a ListItemRow.
            ListItemRow view = (ListItemRow) inflate(getContext(), AppResources.layout.item_listitem_tablet, null);
            if (clickListener != null) {
                view.setOnClickListener(clickListener);
            }

            // The row shows the original item found from the referring item, not the referring
            // item itself.
            FeedItem mainStatus = referred.findOriginal();

            // If the original item doesn't have any content, ignore it.
            if ((mainStatus.getPlainText() != null && mainStatus.getPlainText().length() > 0) ||
                    (mainStatus.getStrippedExcerptText() != null && mainStatus.getStrippedExcerptText().length() > 0)) {
                view.setItem(mainStatus);
                addView(view);
            } else {
                // The warning logs the referring item's id, not the original's.
                FlipLog.defaultLog.warn("Got invalid status item from server: %s in feed %s", referred.getId(), section.getLocalId());
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int itemSpacing = getResources().getDimensionPixelSize(AppResources.dimen.item_space_mini);
        // The first row starts one spacing below the padding, and each later row moves down by its
        // height plus item_space_mini plus spacing; with padding 10, spacing 4, itemSpacing 6 and
        // rows 50 high, the tops are 14, 74 and 134.
        int top = getPaddingTop() + spacing;
        // Stack the rows from the top
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight() + itemSpacing + spacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int itemSpacing = getResources().getDimensionPixelSize(AppResources.dimen.item_space_mini);
        int adjustedWidth = width - getPaddingLeft() - getPaddingRight();
        int adjustedHeight = height - getPaddingTop() - getPaddingBottom();
        // Each row may be up to twice an even share of the unpadded height, e.g. 600 high with 3
        // rows gives 400; Math.max keeps the division valid when there are no children.
        int maxRowHeight = height * 2 / Math.max(1, getChildCount());

        // Set the size of each row
        List<ListItemRow> rows = new ArrayList<ListItemRow>();
        int measuredHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            ListItemRow row = (ListItemRow) getChildAt(i);
            row.measure(MeasureSpec.makeMeasureSpec(adjustedWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(maxRowHeight, MeasureSpec.AT_MOST));
            measuredHeight += row.getMeasuredHeight();
            // The gap is counted only between rows, not before the first one.
            if (i > 0) {
                measuredHeight += itemSpacing;
            }
            rows.add(row);
        }
        if (measuredHeight > adjustedHeight) {
            // Trim as many lines as necessary to fit the container
            Collections.sort(rows);
            int heightToCut = measuredHeight - adjustedHeight;
            // The overflow in pixels becomes a line count using the first row's line height, e.g.
            // 45 pixels over with 20-pixel lines gives ceil(2.25) = 3 lines.
            int lineHeight = (int) rows.get(0).textView.getLineHeight();
            int linesToCut = (int) Math.ceil((double) heightToCut / lineHeight);
            // Each pass takes the top row's line count and removes one line from each leading row
            // with that count; with counts 5, 5, 3 and 3 lines to cut, the first pass trims both
            // 5-line rows to 4 and the second pass trims the first row to 3.
            while (linesToCut > 0) {
                int lines = rows.get(0).getLineCount();
                // Once the longest row is down to one line, nothing more can be trimmed.
                if (lines <= 1) {
                    // No more lines to trim
                    break;
                }
                int row = 0;
                while (row < rows.size() && linesToCut > 0) {
                    ListItemRow status = rows.get(row);
                    if (status.getLineCount() == lines) {
                        status.setLineCount(lines - 1);
                        linesToCut--;
                        row++;
                    } else {
                        break;
                    }
                }
            }
            // Resize all the rows again
            for (int i = 0; i < getChildCount(); i++) {
                ListItemRow row = (ListItemRow) getChildAt(i);
                row.measure(MeasureSpec.makeMeasureSpec(adjustedWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(Math.min(maxRowHeight, adjustedHeight), MeasureSpec.AT_MOST));
                adjustedHeight = Math.max(0, adjustedHeight - row.getMeasuredHeight() - itemSpacing);
            }
        } else {
            // With no overflow, adjustedHeight becomes the unused height below the rows.
            adjustedHeight -= measuredHeight;
        }
        // Distribute the extra space in between rows
        spacing = 0;
        // Leftover space is split over one gap per row plus one more and capped at three gaps;
        // e.g. 100 spare pixels, 3 rows and itemSpacing 6 give 25, capped to 18. When no more than
        // itemSpacing is left, spacing stays 0.
        if (adjustedHeight > itemSpacing) {
            spacing = adjustedHeight / (getChildCount() + 1);
            spacing = Math.min(spacing, itemSpacing * 3);
        }

        // The view always reports the full size from the spec, whatever the rows use.
        setMeasuredDimension(width, height);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
        clickListener = l;
        int childCount = getChildCount();
        // Rows that already exist get the listener here, and later rows get it from bindItem.
        for (int i = 0; i < childCount; i++) {
            getChildAt(i).setOnClickListener(l);
        }
    }

    /**
     * A single row laid out as avatar, name and subtitle on one line, with text below. Rows
     * compare by visible line count so that sorting puts the longest first.
     */
    public static class ListItemRow extends ViewGroup implements FeedItem.CommentaryChangedObserver, Comparable<ListItemRow> {
        private FeedItem item;
        private ImageView avatarView;
        /**
         * Package-private so the enclosing view can read its line height and line count while
         * trimming.
         */
        FLStaticTextView textView;
        private FLStaticTextView subtitleView;
        private FLStaticTextView usernameView;

        public ListItemRow(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();
            ((Activity) getContext()).registerForContextMenu(this);
            avatarView = (ImageView) findViewById(AppResources.Id.status_avatar);
            usernameView = findViewById(AppResources.Id.status_username);
            subtitleView = findViewById(AppResources.Id.subtitle);
            textView = findViewById(AppResources.Id.status_text);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int itemSpacing = getResources().getDimensionPixelSize(AppResources.dimen.item_space_mini);

            // Position the avatar
            int top = getPaddingTop();
            int left = getPaddingLeft();
            avatarView.layout(left, top, left + avatarView.getMeasuredWidth(), top + avatarView.getMeasuredHeight());

            // Position the username
            left = left + itemSpacing + avatarView.getMeasuredWidth();
            // The username sits one itemSpacing to the right of the avatar, and the text below
            // uses the same left edge.
            usernameView.layout(left, top, left + usernameView.getMeasuredWidth(), top + usernameView.getMeasuredHeight());

            // Position the subtitle with time and service name
            subtitleView.layout(width - getPaddingRight() - subtitleView.getMeasuredWidth(), top,
                    width - getPaddingRight(), top + subtitleView.getMeasuredHeight());

            // Position the text field
            top += usernameView.getMeasuredHeight();
            textView.layout(left, top, left + textView.getMeasuredWidth(), top + textView.getMeasuredHeight());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int itemSpacing = getResources().getDimensionPixelSize(AppResources.dimen.item_space_mini);
            int adjustedWidth = width - getPaddingLeft() - getPaddingRight();
            int adjustedHeight = height - getPaddingTop() - getPaddingBottom();
            int subtitleWidth;

            // Measure the avatar first
            avatarView.measure(MeasureSpec.makeMeasureSpec(avatarView.getLayoutParams().width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(avatarView.getLayoutParams().height, MeasureSpec.EXACTLY));

            // The size for the text is whatever space is left
            int textWidth = Math.max(0, adjustedWidth - avatarView.getMeasuredWidth() - itemSpacing);

            // Set the size of the username and subtitle
            usernameView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.AT_MOST));
            subtitleView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.AT_MOST));
            // When both fields plus a gap don't fit, one is narrowed; e.g. textWidth 300 and
            // itemSpacing 10 give halfWidth 145, and a username of 100 with a subtitle of 250
            // re-measures the subtitle at 300 - 100 - 10 = 190.
            if (usernameView.getMeasuredWidth() + subtitleView.getMeasuredWidth() > textWidth - itemSpacing) {
                // Make sure each field is at least half the width if they don't request that much
                int halfWidth = (textWidth - itemSpacing) / 2;
                if (usernameView.getMeasuredWidth() < halfWidth) {
                    // The username doesn't request half so keep that
                    subtitleWidth = textWidth - usernameView.getMeasuredWidth() - itemSpacing;
                    subtitleView.measure(MeasureSpec.makeMeasureSpec(subtitleWidth, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.AT_MOST));
                } else if (subtitleView.getMeasuredWidth() < halfWidth) {
                    // The subtitle doesn't request half so keep that
                    int usernameWidth = textWidth - subtitleView.getMeasuredWidth() - itemSpacing;
                    usernameView.measure(MeasureSpec.makeMeasureSpec(usernameWidth, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.AT_MOST));
                } else {
                    // Both requested more than half so give each half
                    usernameView.measure(MeasureSpec.makeMeasureSpec(halfWidth, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.AT_MOST));
                    subtitleView.measure(MeasureSpec.makeMeasureSpec(halfWidth, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.AT_MOST));
                }
            }

            // The text gets whatever height is left below the username.
            int textHeight = Math.max(0, adjustedHeight - usernameView.getMeasuredHeight());
            // Set the size of the text
            textView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.AT_MOST));

            // Try not to use the extra space of the avatar if the text uses so few lines
            int measuredHeight = height - Math.max(0, textHeight - textView.getMeasuredHeight());
            setMeasuredDimension(width, measuredHeight);
        }

        public void setItem(FeedItem item) {
            this.item = item;
            // Observe the primary item so the subtitle stays up to date when its commentary changes
            item.getPrimaryItem().addObserver(this);
            // The tag carries the displayed item for whoever reads this row's tag.
            setTag(item);

            String text = item.getPlainText();
            // A null or empty plain text falls back to the excerpt.
            if (text == null || text.length() == 0) {
                text = item.getStrippedExcerptText();
            }

            textView.setText(text);

            // The avatar loads with a default placeholder only when the author image has a usable
            // URL, otherwise it shows the default directly.
            if (item.getAuthorImage() != null && item.getAuthorImage().hasValidUrl()) {
                ImageLoader.with(getContext()).centerCrop().placeholder(AppResources.drawable.avatar_default).load(item.getAuthorImage()).into(avatarView);
            } else {
                avatarView.setImageResource(AppResources.drawable.avatar_default);
            }

            String authorName = item.getAuthorDisplayName();
            usernameView.setText(authorName);

            updateSubtitle();
        }

        void updateSubtitle() {
            // Set the subtitle as the date, followed by the service name if there is one
            String dateWithSeparator = DateFormatter.formatRelative(item.getDateCreated(), getContext(), false);
            String service = SourceLabelFormatter.getServiceName(getContext(), item.getPrimaryItem());
            // The service is appended after a middle dot only when its name is non-empty, so a
            // result such as "2h" stays bare.
            if (service.length() > 0) {
                dateWithSeparator = dateWithSeparator + " \u00b7 " + service;
            }
            subtitleView.setText(dateWithSeparator);
        }

        @Override
        public void onCommentaryChanged(FeedItem item) {
            Runnable updateDate = new Runnable() {
                @Override
                public void run() {
                    updateSubtitle();
                }
            };

            // Posted so the subtitle update runs on the main thread, whatever thread reports the
            // change.
            FlipboardManager.getInstance().postToMainThread(updateDate);
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // item is null when setItem was never called, so there's no observer to remove.
            if (item != null) {
                item.getPrimaryItem().removeObserver(this);
            }
        }

        @Override
        public int compareTo(ListItemRow another) {
            // Reverse order, rows with more lines first
            return another.getLineCount() - getLineCount();
        }

        void setLineCount(int lineCount) {
            // Caps the text's visible lines, which onMeasure lowers one step at a time while
            // trimming.
            textView.setMaxLines(lineCount);
        }

        int getLineCount() {
            // Returns the smaller of the cap and the real line count, so an untrimmed row reports
            // the lines it actually uses.
            return Math.min(textView.getMaxLines(), textView.getLineCount());
        }
    }
}
