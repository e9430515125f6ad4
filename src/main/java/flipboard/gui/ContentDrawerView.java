/*
 * A list screen's body that owns its list adapter and can swap the list for a message. The adapter
 * exists from construction, and it is attached to the list once the layout has inflated.
 * showMessage builds a message container on first use and then hides the list. pageKey is only
 * stored and read back for callers.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import flipboard.core.AppResources;

/**
 * The body of a service's list screen (layout content_drawer_menu): a toolbar over a list of
 * drawer rows. Owns the list's adapter; when there is nothing to list, a message takes the list's
 * place.
 */
public class ContentDrawerView extends LinearLayout {
    /** The rows of the list; callers add the entries that they load. */
    public final ContentDrawerAdapter adapter;
    /** Page key of the page that the shown entries came from. */
    private String pageKey;
    private ListView listView;
    private LinearLayout messageView;

    public ContentDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The adapter is made here rather than at inflation, so callers may fill it before or
        // after the list is found.
        adapter = new ContentDrawerAdapter(context, null, null, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // If the layout has no view with this id, the adapter is never attached, and showMessage
        // has no list to hide.
        listView = findViewById(AppResources.Id.menu_list_common);
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    public String getPageKey() {
        return pageKey;
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    /**
     * Shows the message instead of the list, with a spinner beside it when showProgress is set.
     * Callable from any thread: a load's callback may come from a network thread.
     */
    public void showMessage(final int messageRes, final boolean showProgress) {
        // Posting moves the work to the view's UI thread, so the caller's thread never touches the
        // views.
        post(new Runnable() {
            @Override
            public void run() {
                // The container is made on the first call and reused; later calls replace its
                // contents.
                if (messageView == null) {
                    messageView = new LinearLayout(getContext());
                    messageView.setGravity(Gravity.CENTER);
                    addView(messageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
                // Earlier spinner and text are removed, so repeated calls show only the latest
                // message.
                messageView.removeAllViews();
                if (showProgress) {
                    messageView.addView(new ProgressBar(getContext()));
                }
                TextView text = new TextView(getContext());
                text.setText(messageRes);
                messageView.addView(text);
                messageView.setVisibility(View.VISIBLE);
                if (listView != null) {
                    // The list is hidden, not removed, so the adapter keeps its rows.
                    listView.setVisibility(View.GONE);
                }
            }
        });
    }
}
