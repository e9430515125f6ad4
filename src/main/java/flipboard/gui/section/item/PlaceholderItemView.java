/*
 * Wraps an inflated layout resource as a list child that carries no item, can't be selected, isn't
 * full width and ignores binding.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import flipboard.model.FeedItem;
import flipboard.service.Section;

public class PlaceholderItemView extends FrameLayout implements ChildViewHolder {
    public PlaceholderItemView(Context context, ViewGroup parent, int layoutRes) {
        super(context);
        // The layout is inflated with this view as its root and attached right away, so its
        // content is this view's child.
        LayoutInflater.from(context).inflate(layoutRes, this, true);
    }

    @Override
    public FeedItem getItem() {
        return null;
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
    public View getView() {
        return this;
    }

    /**
     * Binding does nothing, so the content stays as inflated.
     */
    @Override
    public void bindItem(Section originSection, Section section, FeedItem item) {
    }
}
