/*
 * Sets up a white toolbar with a divider and the profile title, then places a ContentGuideFragment
 * in the container and hands it the launching intent's extras as its arguments.
 */
package flipboard.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import flipboard.core.R;
import flipboard.gui.actionbar.FLToolbar;

/**
 * Activity wrapper for profile screen.
 */
public class ProfileActivity extends FlipboardActivity {
    @Override
    public String getScreenName() {
        return "profile";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container_with_toolbar);
        FLToolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        toolbar.setTitle(R.string.profile);
        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setDividerEnabled(true);
        View fragmentContainer = findViewById(R.id.fragment_container);
        Fragment fragment = new ContentGuideFragment();
        // Extras pass straight through, so whatever keys the caller set are what the fragment
        // reads.
        fragment.setArguments(getIntent().getExtras());
        // The PROFILE tag lets the fragment be looked up later by findFragmentByTag.
        getSupportFragmentManager().beginTransaction().add(fragmentContainer.getId(), fragment, "PROFILE").commit();
    }
}
