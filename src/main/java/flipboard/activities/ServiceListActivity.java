/*
 * Reads four string extras from the launching intent, builds a ContentDrawerMenuFragment from
 * them, and adds it to the layout's container under the tag SERVICE_LIST.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.drawer.ContentDrawerMenuFragment;

import flipboard.core.R;

/**
 * Hosts the service list fragment built from the intent extras.
 */
public class ServiceListActivity extends FlipboardActivity {
    @Override
    public String getScreenName() {
        return "service_list";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_list);
        View fragmentContainer = findViewById(R.id.fragment_container);
        Intent intent = getIntent();
        // Absent extras arrive as null, because getStringExtra returns null for keys that were
        // never put.
        ContentDrawerMenuFragment fragment = ContentDrawerMenuFragment.newInstance(
                intent.getStringExtra("key_account_id"),
                intent.getStringExtra("key_pagekey"),
                intent.getStringExtra("key_title"),
                intent.getStringExtra("key_section_list_item"));
        // On recreation the fragment manager restores the earlier fragment, so adding only on a
        // fresh start keeps a second copy from being stacked on it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(fragmentContainer.getId(), fragment, "SERVICE_LIST").commit();
        }
    }
}
