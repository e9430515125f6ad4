/*
 * Shows one request log entry as pretty-printed JSON in a view that scrolls both ways, built in
 * code rather than from a layout. A placeholder message stays up while an AsyncTask formats the
 * entry off the main thread, and the result replaces it when done.
 */
package app.requestlog;

import app.math.CommonUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import flipboard.activities.FlipboardFragment;
import flipboard.core.R;
import flipboard.gui.FLTextView;
import flipboard.model.RequestLogEntry;

public class RawJsonFragment extends FlipboardFragment {
	RequestLogEntry entry;

	/**
	 * Must be called before onCreateView, because the background task reads this field.
	 */
	public void setEntry(RequestLogEntry entry) {
		this.entry = entry;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		int itemSpace = context.getResources().getDimensionPixelSize(R.dimen.item_space);
		ScrollView scrollView = new ScrollView(context);
		scrollView.setPadding(itemSpace, itemSpace, itemSpace, itemSpace);
		// Stretches the content to at least the scroll view's height.
		scrollView.setFillViewport(true);

		HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
		scrollView.addView(horizontalScrollView);

		FLTextView textView = new FLTextView(context);
		textView.setText("Parsing and formatting json...");
		horizontalScrollView.addView(textView);

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return CommonUtils.prettyJson(entry);
			}

			@Override
			protected void onPostExecute(String prettyPrintedJson) {
				super.onPostExecute(prettyPrintedJson);
				textView.setText(prettyPrintedJson);
			}
		}.execute((Void)null);
		return scrollView;
	}
}
