/*
 * Lists density override settings: a header row, a row for the global override, and, when the
 * section is found, a row for one section's override. Rows live in densityGroups, which buildRows
 * rebuilds from the current user state. DensityAdapter flattens the groups into list positions and
 * draws each row. Tapping a row calls its onSelect, which opens an action sheet; picking a
 * different option writes the section or global override, then the rows are rebuilt and the
 * adapter is notified. prefs must be created in onCreate before any checkbox row is drawn.
 */
package flipboard.activities;

import app.math.StringFormatter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import dialog.ActionSheetBuilder;
import dialog.DialogActionListener;
import flipboard.core.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.TextDisplayable;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;
import flipboard.util.SafelyEncryptedSharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings screen for selecting density override.
 */
public class SettingsDensityActivity extends FlipboardActivity implements AdapterView.OnItemClickListener {

    /**
     * Ordered groups of rows; each buildRows call replaces the whole list, and the adapter reads
     * it on every count and lookup.
     */
    ArrayList<DensityGroup> densityGroups;
    /**
     * Created in onCreate after the first buildRows; the dialog listener notifies it after
     * rebuilding.
     */
    DensityAdapter adapter;
    /**
     * Backs checkbox rows; stays null until onCreate sets it.
     */
    SharedPreferences prefs;
    /** The app's state; asked whether settings may be changed. */
    final FlipboardManager manager = FlipboardManager.getInstance();

    /**
     * Rebuilds from scratch, so the overrides captured in the row closures are read fresh each
     * time; this is why the dialog listener calls it after every pick instead of patching rows.
     * The result is one group: its header (added by DensityGroup), then the global row, then an
     * optional section row.
     */
    void buildRows() {
        densityGroups = new ArrayList<>();

        // Density Setting
        {
            final String title = getString(R.string.prominence_override_density_display);
            DensityGroup densityGroup = new DensityGroup(title);
            densityGroups.add(densityGroup);
            // set the overall global setting
            final String override = FlipboardManager.getInstance().getUser().getUserState().state.data.prominenceOverrideType;
            final String global = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_density_global);
            // The anonymous subclass supplies the footer and the tap action; the base DensityRow
            // does nothing on select.
            DensityRow row = new DensityRow(global) {
                @Override
                String getFooter() {
                    return labelForOverride(override, true);
                }

                @Override
                public void onSelect() {
                    // Passing a null section selects the three-option global dialog.
                    showDensityDialog(null, override);
                }
            };
            densityGroup.rows.add(row);

            // set per section setting if a section is passed into this activity, otherwise default to the cover stories section
            String sectionID = getIntent().getStringExtra("extra_section_id");
            // Falls back to a fixed section id when the caller names none.
            if (sectionID == null) {
                sectionID = "auth/flipboard/coverstories";
            }
            final Section section = FlipboardManager.getInstance().getUser().getSection(sectionID);
            // When getSection returns null, the list holds only the header and global rows.
            if (section != null) {
                final String sectionOverride = section.getTocSection().getProminenceOverrideType();
                // StringFormatter fills the section's display title into the localized label.
                final String sectionLabel = StringFormatter.format(FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_density_section), section.getDisplayTitle());
                row = new DensityRow(sectionLabel) {
                    @Override
                    String getFooter() {
                        return labelForOverride(sectionOverride, false);
                    }

                    @Override
                    public void onSelect() {
                        showDensityDialog(section, sectionOverride);
                    }
                };
                densityGroup.rows.add(row);
            }
        }
    }

    /**
     * Maps an override string to its localized label. Example: (null, false) gives the
     * same-as-everywhere label; (null, true) gives auto; "highDensity" gives high; "lowDensity"
     * gives low; any other value, such as "smartDensity", gives auto.
     */
    public static String labelForOverride(String override, boolean global) {
        final String high = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_high_density);
        final String low = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_low_density);
        final String auto = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_auto_density);
        final String same = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_same_as_everywhere);

        // A section with no override of its own follows the global one, so this label applies only
        // to section rows.
        if (override == null && !global) {
            return same;
        }

        // The null checks keep equals from being called on a missing override.
        if (override != null && override.equals("highDensity")) {
            return high;
        }
        if (override != null && override.equals("lowDensity")) {
            return low;
        }
        return auto;
    }

    /**
     * Options and values are parallel lists: picking option k writes values.get(k). For a section
     * the options are [same, auto, high, low] with values [null, smartDensity, highDensity,
     * lowDensity]. Globally they are [auto, high, low] with values [null, highDensity,
     * lowDensity], so global auto is stored as null.
     */
    void showDensityDialog(final Section section, final String override) {
        final ActionSheetBuilder builder = new ActionSheetBuilder();
        final int selectedIndex;
        final List<String> values;
        final String high = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_high_density);
        final String low = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_low_density);
        final String auto = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_auto_density);
        String options[];
        String same = null;
        if (section != null) {
            same = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_same_as_everywhere);
            options = new String[]{same, auto, high, low};
            values = Arrays.asList(null, "smartDensity", "highDensity", "lowDensity");
        } else {
            options = new String[]{auto, high, low};
            values = Arrays.asList(null, "highDensity", "lowDensity");
        }
        // indexOf compares with equals and also matches null. For example, a section override of
        // highDensity gives index 2, and null gives 0. A value not in the list gives -1, which is
        // passed on as the selected index.
        selectedIndex = values.indexOf(override);
        builder.setItems(options, selectedIndex);
        builder.setTitle(FlipboardManager.getInstance().getContext().getString(R.string.prominence_override_density_display));
        builder.setListener(new DialogActionListener() {
            @Override
            public void onItemSelected(DialogFragment dialog, int index) {
                super.onItemSelected(dialog, index);
                // Re-picking the option that is already selected writes nothing, but the rows are
                // still rebuilt.
                if (index != selectedIndex) {
                    if (section != null) {
                        // update for just this section
                        section.getTocSection().setProminenceOverrideType(values.get(index));
                        // The section path sets the value and then saves it through
                        // persistChanges; the global path hands the value to the user object
                        // instead.
                        section.persistChanges();
                    } else {
                        // update the global setting
                        FlipboardManager.getInstance().getUser().setGlobalProminenceOverride(values.get(index));
                    }
                }
                // Rebuilding replaces densityGroups, and notifying the adapter makes the list
                // re-read counts and rows, so the footers show the new label.
                buildRows();
                adapter.notifyDataSetChanged();
            }
        });
        builder.show(this, "display_options");
    }

    /**
     * A group whose first row is always a header built from the group name; content rows are
     * appended after it.
     */
    private static class DensityGroup {
        public DensityGroup(String name) {
            rows = new ArrayList<>();
            rows.add(new DensityRow(name, true));
        }

        ArrayList<DensityRow> rows;
    }

    /**
     * Settings row model; subclasses override getFooter and onSelect to compute labels when drawn
     * and to react to taps.
     */
    private static class DensityRow {

        DensityRow(String title) {
            this(title, null, null, false, false);
        }

        /**
         * Header constructor: no footer, preference key or checkbox, with isHeader taken from the
         * argument.
         */
        DensityRow(String title, boolean header) {
            String footer = null;
            String prefKey = null;
            boolean showCheckbox = false;
            boolean defaultValue = false;

            this.title = title;
            this.footer = footer;
            this.prefKey = prefKey;
            this.showCheckbox = showCheckbox;
            this.defaultValue = defaultValue;
            this.isHeader = header;
        }

        /**
         * isHeader is left false here, so rows built this way are content rows.
         */
        DensityRow(String title, String footer, String prefKey, boolean showCheckbox, boolean defaultValue) {
            this.title = title;
            this.footer = footer;
            this.prefKey = prefKey;
            this.showCheckbox = showCheckbox;
            this.defaultValue = defaultValue;
        }

        String getFooter() {
            return footer;
        }

        String getTitle() {
            return title;
        }

        void onSelect() {
        }


        String title;
        String footer;
        String prefKey;
        boolean defaultValue;
        boolean showCheckbox;
        boolean isHeader;
        /**
         * Never set in this class, so the image view is hidden for every row here.
         */
        String imageUrl = null;
    }

    class DensityAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Counts rows across all groups, headers included; for example, header, global and
            // section rows give 3.
            int rows = 0;
            for (DensityGroup group : densityGroups) {
                rows += group.rows.size();
            }
            return rows;
        }

        /**
         * Walks the groups, subtracting each group's size from the index until the index falls
         * inside one. Example with one group of 3 rows: index 2 returns rows.get(2), and index 3
         * is past every group and returns null.
         */
        @Override
        public DensityRow getItem(int index) {
            boolean resolved = false;
            DensityRow result = null;
            for (int gi = 0; gi < densityGroups.size() && !resolved; gi++) {
                DensityGroup group = densityGroups.get(gi);
                if (group.rows.size() > index) {
                    result = group.rows.get(index);
                    resolved = true;
                } else {
                    index -= group.rows.size();
                }
            }
            return result;
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id.
            return i;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Headers are enabled too, so tapping the header reaches onItemClick and calls the
            // base onSelect, which does nothing.
            return true;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, header (0) and content (1), so ListView only passes back a
            // convertView built for the same kind of row.
            return 2;
        }

        @Override
        public int getItemViewType(int i) {
            DensityRow row = getItem(i);
            if (row.isHeader) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            final DensityRow row = getItem(i);

            // Header row.
            if (row.isHeader) {
                if (convertView == null) {
                    // Inflating with a null parent means the layout root's layout params are not
                    // applied.
                    convertView = getLayoutInflater().inflate(R.layout.settings_row_header, null);
                }
                FLStaticTextView title = (FLStaticTextView) convertView.findViewById(R.id.title);
                if (title == null) {
                    return convertView;
                }
                // Header titles are upper-cased with the default locale.
                title.setText(row.title.toUpperCase());

                return convertView;
            }

            // Content row.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.settings_click_row, null);
            }
            TextDisplayable nameView = (TextDisplayable) convertView.findViewById(R.id.settings_click_row_text);
            if (nameView == null) {
                return convertView;
            }
            nameView.setText(row.getTitle());

            // The footer is read through getFooter, so anonymous rows supply their computed label
            // here; a null footer hides the view entirely.
            TextDisplayable footerView = (TextDisplayable) convertView.findViewById(R.id.settings_click_row_footer);
            if (footerView != null) {
                String footer = row.getFooter();
                if (footer != null) {
                    footerView.setText(footer);
                    footerView.setVisibility(View.VISIBLE);
                } else {
                    footerView.setVisibility(View.GONE);
                }
            }

            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.settings_click_row_checkbox);
            // Checkbox rows read their state from prefs, falling back to the row's default value,
            // and write the new state back on click.
            if (row.showCheckbox) {
                checkBox.setVisibility(View.VISIBLE);

                checkBox.setChecked(prefs.getBoolean(row.prefKey, row.defaultValue));
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While the manager blocks settings changes, the new checked state is not
                        // saved.
                        if (SettingsDensityActivity.this.manager.isSettingsChangeBlocked()) {
                            return;
                        }
                        prefs.edit().putBoolean(row.prefKey, checkBox.isChecked()).apply();
                    }
                });
            } else {
                // Clearing the listener matters because convertView may be a recycled checkbox
                // row, whose old listener would otherwise keep writing to prefs.
                checkBox.setOnClickListener(null);
                checkBox.setVisibility(View.INVISIBLE);
            }

            FLMediaView imageView = (FLMediaView) convertView.findViewById(R.id.settings_click_row_image);
            if (row.imageUrl != null) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ImageLoader.with(SettingsDensityActivity.this).load(row.imageUrl).into(imageView);
                imageView.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so rows without an image reserve no space for one.
                imageView.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    @Override
    public String getScreenName() {
        return "settings_density";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If finishing began during super.onCreate, the screen is not built at all.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.settings_screen);
        getToolbar().setTitle(getText(R.string.settings_vc_title));

        ListView listView = (ListView) findViewById(R.id.settings_listview);
        // prefs must exist before the adapter draws any checkbox row, so it is created ahead of
        // setAdapter.
        prefs = SafelyEncryptedSharedPreferences.create(this, SafelyEncryptedSharedPreferences.PreferenceFile.flipboard_settings);

        // Rows are built before the adapter is attached, because getCount iterates densityGroups
        // and would throw on null.
        buildRows();

        listView.setAdapter(adapter = new DensityAdapter());
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Hands the tap to the row itself: anonymous rows open the density dialog, and the others
        // do nothing.
        DensityRow row = adapter.getItem(i);
        row.onSelect();
    }
}
