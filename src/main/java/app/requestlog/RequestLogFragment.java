/*
 * Lists logged network requests, each row showing the URL and a formatted start time, taken from a
 * RequestLogStore that the Hilt base class injects. The list loads when the view is created and
 * reloads when the menu's requests item is chosen. Tapping a row puts a RawJsonFragment for that
 * entry on the back stack, and a long press copies the entry's URL to the clipboard.
 */
package app.requestlog;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import flipboard.core.R;
import flipboard.gui.FLStaticTextView;
import flipboard.io.RequestLogStore;
import flipboard.model.RequestLogEntry;

import app.feed.text.UiUtils;

import app.time.DateFormatter;

import java.util.ArrayList;
import java.util.List;

public class RequestLogFragment extends HiltFragmentBase {
	static class RowHolder {
		FLStaticTextView urlView;
		FLStaticTextView footerView;
	}

	private ListView listView;

	/**
	 * Set by injection during onAttach, before onCreateView reads it.
	 */
	RequestLogStore requestLog;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.requests_log, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = (ListView) View.inflate(inflater.getContext(), R.layout.left_drawer_listview, null);
		List<RequestLogEntry> entries = requestLog.loadEntries();
		showEntries(entries);
		setHasOptionsMenu(true);
		return listView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.flipboard_api_requests) {
			List<RequestLogEntry> entries = requestLog.loadEntries();
			showEntries(entries);
		}
		// Returns true for every item, so no selection is passed on to other handlers.
		return true;
	}

	private void showEntries(final List<RequestLogEntry> list) {
		// The copy gives the adapter and the tap handler a snapshot that later changes to the
		// loaded list do not affect.
		final List<RequestLogEntry> entries = new ArrayList<>(list);
		BaseAdapter adapter = new BaseAdapter() {
			@Override
			public RequestLogEntry getItem(int position) {
				return entries.get(position);
			}

			@Override
			public int getCount() {
				return entries.size();
			}

			@Override
			public long getItemId(int position) {
				// The position doubles as the id, so ids are not stable across reloads.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				RowHolder rowHolder;
				// A new row is inflated and its two text views are cached in a RowHolder tag, so
				// recycled rows skip findViewById.
				if (convertView == null) {
					convertView = View.inflate(getActivity(), R.layout.settings_click_row, null);
					rowHolder = new RowHolder();
					convertView.setTag(rowHolder);

					rowHolder.urlView = convertView.findViewById(R.id.settings_click_row_text);
					rowHolder.urlView.setTextSizeUnit(TypedValue.COMPLEX_UNIT_SP, 14);
					rowHolder.urlView.setMaxLines(8);

					rowHolder.footerView = convertView.findViewById(R.id.settings_click_row_footer);
					rowHolder.footerView.setVisibility(View.VISIBLE);
				} else {
					rowHolder = (RowHolder) convertView.getTag();
				}

				RequestLogEntry entry = getItem(position);
				rowHolder.urlView.setText(entry.url);
				rowHolder.footerView.setText(DateFormatter.formatTimestamp(entry.startTimeUTC, getActivity()));
				return convertView;
			}
		};
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RequestLogEntry entry = entries.get(position);
				RawJsonFragment fragment = new RawJsonFragment();
				fragment.setEntry(entry);
				// The detail replaces the container's content and goes on the back stack, so
				// pressing back returns to this list.
				getParentFragmentManager().beginTransaction()
						.replace(R.id.fragment_container, fragment)
						.addToBackStack("single log entry")
						.commit();
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				RequestLogEntry entry = list.get(position);
				String url = entry.url;
				UiUtils.copyToClipboard(requireContext(), url, "URL copied to clipboard!");
				// Returning true consumes the long press, so no tap is delivered after it.
				return true;
			}
		});
	}
}
