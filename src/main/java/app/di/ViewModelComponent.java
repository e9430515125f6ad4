/*
 * Forwards Hilt's two view-model map requests to this component's own abstract getters, which a
 * subclass implements. The final overrides keep the Hilt names tied to those getters.
 */
package app.di;

import androidx.lifecycle.ViewModel;

import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.internal.GeneratedComponent;

import java.util.Map;

import javax.inject.Provider;

/**
 * The component of one view model, built by Hilt's view-model factory for each Hilt view model it
 * creates. The factory asks it for the providers of the view models by class, and for the
 * assisted-injection factories by class.
 */
public abstract class ViewModelComponent implements dagger.hilt.android.components.ViewModelComponent,
        GeneratedComponent,
        HiltViewModelFactory.ViewModelFactoriesEntryPoint {

    /** The provider of each Hilt view model, by view-model class. */
    public abstract Map<Class<?>, Provider<ViewModel>> getViewModelProviders();

    /** The assisted-injection factory of each Hilt view model that has one, by view-model class. */
    public abstract Map<Class<?>, Object> getDefaultViewModels();

    @Override
    public final Map<Class<?>, Provider<ViewModel>> getHiltViewModelMap() {
        // Returns the getter's map as it is; no copying or filtering happens here.
        return getViewModelProviders();
    }

    @Override
    public final Map<Class<?>, Object> getHiltViewModelAssistedMap() {
        // The same forwarding for the assisted map, whose values are typed only as Object here.
        return getDefaultViewModels();
    }
}
