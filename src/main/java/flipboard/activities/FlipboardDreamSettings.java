/*
 * Settings screen for the daydream's fetch mode. The mode is stored in shared preferences under
 * "daydream_fetch_items" as a FetchMode name, with WIFI_ONLY as the default. A two-row list shows
 * a header and a clickable row whose footer names the current mode. Tapping that row opens an
 * action sheet, and picking an option saves the new mode and redraws the list.
 */
package flipboard.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import flipboard.core.R;
import flipboard.gui.TextDisplayable;
import flipboard.service.FlipboardManager;

import dialog.ActionSheetBuilder;
import dialog.DialogActionListener;

/**
 * Daydream settings.
 */
public class FlipboardDreamSettings extends FlipboardActivity implements AdapterView.OnItemClickListener {
    /**
     * Constant order matters: ordinals index optionLabelIds, and action sheet positions map back
     * through values(), so constants and labels must stay aligned.
     */
    public enum FetchMode {
        WIFI_ONLY,
        ALWAYS,
        NEVER
    }

    /**
     * Label resource ids in FetchMode order: wifi only, always, never.
     */
    final int[] optionLabelIds = getOptionLabelIds();

    FlipboardDreamSettings.SettingsAdapter adapter;
    FetchMode fetchMode;

    @Override
    public String getAnalyticsPageName() {
        return "daydream_settings";
    }

    public static FetchMode getFetchMode() {
        String name = FlipboardManager.getInstance().getSharedPreferences().getString("daydream_fetch_items", FetchMode.WIFI_ONLY.name());
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // constant.
        return FetchMode.valueOf(name);
    }

    private static int[] getOptionLabelIds() {
        return new int[]{
                R.string.settings_daydream_auto_update_wifi,
                R.string.settings_daydream_auto_update_always,
                R.string.widget_config_never
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fetchMode = getFetchMode();
        setContentView(R.layout.settings_screen);
        getSupportActionBar().setTitle(getText(R.string.settings_daydream));
        ListView lv = (ListView) findViewById(R.id.settings_listview);
        lv.setAdapter(adapter = new SettingsAdapter());
        lv.setOnItemClickListener(this);
        // When the screen was not opened from within the app, system_settings is recorded as the
        // pending nav source.
        if (!launchedFromApp) {
            FlipboardManager.getInstance().setPendingNavFrom("system_settings");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Clicks are ignored while a touch is active.
        if (service.isTouchActive()) {
            return;
        }

        int type = adapter.getItemViewType(position);
        // Type 0 is the header row, which opens nothing.
        if (type == 0) {
            return;
        }

        ActionSheetBuilder builder = new ActionSheetBuilder();
        String[] items = new String[optionLabelIds.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = getResources().getString(optionLabelIds[i]);
        }
        // Preselects the current mode by its ordinal, for example ALWAYS at position 1.
        builder.setItems(items, fetchMode.ordinal());
        builder.setListener(new DialogActionListener() {
            @Override
            public void onItemSelected(DialogFragment dialog, int position) {
                // The picked position maps straight to a constant; position 2 gives NEVER.
                fetchMode = FetchMode.values()[position];
                FlipboardManager.getInstance().getSharedPreferences().edit().putString("daydream_fetch_items", fetchMode.name()).apply();
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        builder.show(getSupportFragmentManager(), "daydream_update");
    }

    /**
     * Exactly two rows: position 0 is the header (type 0) and position 1 is the fetch-mode row
     * (type 1).
     */
    class SettingsAdapter extends BaseAdapter {
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            }

            return 1;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (position == 0) {
                if (convertView == null) {
                    view = getLayoutInflater().inflate(R.layout.settings_row_header, parent, false);
                } else {
                    view = convertView;
                }

                ((TextDisplayable) view.findViewById(R.id.title)).setText("");

            } else if (position == 1) {
                // The click row is inflated fresh on each call instead of reusing convertView.
                view = getLayoutInflater().inflate(R.layout.settings_click_row, parent, false);
                TextDisplayable textView = (TextDisplayable) view.findViewById(R.id.settings_click_row_text);
                TextDisplayable footer = (TextDisplayable) view.findViewById(R.id.settings_click_row_footer);
                textView.setText(getResources().getString(R.string.settings_daydream_auto_update));

                Resources resources = getResources();
                // The footer shows the current mode's label; for example, WIFI_ONLY (ordinal 0)
                // shows the wifi-only string.
                footer.setText(resources.getString(optionLabelIds[fetchMode.ordinal()]));
                footer.setVisibility(View.VISIBLE);
            } else {
                view = convertView;
            }
            return view;
        }
    }
}
