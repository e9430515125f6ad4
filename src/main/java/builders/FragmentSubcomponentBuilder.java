/*
 * A default method maps Hilt's fragment(Fragment) onto this interface's own setter. An
 * implementing builder therefore needs only setFragment and build.
 */
package builders;

import androidx.fragment.app.Fragment;

import app.di.FragmentComponent;

import dagger.hilt.android.internal.builders.FragmentComponentBuilder;

/**
 * Builds the component of one fragment. Hilt's FragmentComponentManager asks for it by
 * fragment(Fragment), which goes to setFragment.
 */
public interface FragmentSubcomponentBuilder extends FragmentComponentBuilder {
    FragmentSubcomponentBuilder setFragment(Fragment fragment);

    @Override
    FragmentComponent build();

    @Override
    default FragmentComponentBuilder fragment(Fragment fragment) {
        return setFragment(fragment);
    }
}
