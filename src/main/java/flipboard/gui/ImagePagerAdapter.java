/*
 * Pager adapter that keeps its own copy of a list of items. For each page the pager requests, it
 * builds a black-backed FLMediaView, loads the subclass-chosen image into it with ImageLoader and
 * adds it to the container. The page view itself serves as the page key, so isViewFromObject is an
 * identity check and destroyItem removes that same view. viewsByPosition tracks which positions
 * currently have live views.
 */
package flipboard.gui;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import flipboard.core.R;
import flipboard.model.Image;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * An abstract {@link PagerAdapter} extension that maps from a list of items of type {@code T}, to images
 *
 * @param <T> The type of items each image is taken from
 */
public abstract class ImagePagerAdapter<T> extends PagerAdapter {
    private final List<T> items;
    private SparseArray<View> viewsByPosition;

    public ImagePagerAdapter(List<T> items) {
        // The items are copied, so later changes to the caller's list do not reach the pager.
        this.items = new ArrayList<>();
        viewsByPosition = new SparseArray<>();
        setItems(items);
    }

    private T itemAt(int position) {
        return items.get(position);
    }

    private void setItems(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public final View instantiateItem(ViewGroup container, int position) {
        T item = itemAt(position);
        FLMediaView imageView = new FLMediaView(container.getContext());
        imageView.setBackgroundResource(R.color.black);
        ImageLoader.with(container.getContext()).load(getImage(item)).into(imageView);
        viewsByPosition.put(position, imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        final View view = (View) object;
        container.removeView(view);
        viewsByPosition.remove(position);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public abstract Image getImage(T item);
}
