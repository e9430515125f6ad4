/*
 * Each of Hilt's two setters is forwarded by a default method to a setter of this interface. An
 * implementation therefore supplies setSavedStateHandle, setViewModelStore and build, and build
 * returns the ViewModelComponent.
 */
package builders;

import androidx.lifecycle.SavedStateHandle;

import app.di.ViewModelComponent;

import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;

/**
 * Builds the component of one view model. Hilt's view-model factory sets the view model's
 * SavedStateHandle and lifecycle through savedStateHandle and viewModelLifecycle, which go to
 * setSavedStateHandle and setViewModelStore.
 */
public interface ViewModelSubcomponentBuilder extends ViewModelComponentBuilder {
    ViewModelSubcomponentBuilder setSavedStateHandle(SavedStateHandle savedStateHandle);

    ViewModelSubcomponentBuilder setViewModelStore(ViewModelLifecycle viewModelStore);

    @Override
    ViewModelComponent build();

    @Override
    default ViewModelComponentBuilder savedStateHandle(SavedStateHandle handle) {
        return setSavedStateHandle(handle);
    }

    @Override
    default ViewModelComponentBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
        // The ViewModelLifecycle is passed to setViewModelStore, which takes that type as it
        // stands.
        return setViewModelStore(viewModelLifecycle);
    }
}
