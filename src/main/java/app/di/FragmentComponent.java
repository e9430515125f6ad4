/*
 * Gathers the inject methods of several fragments and dialogs in one abstract class that a
 * subclass implements; each call fills the members of the instance passed in. The view-model
 * factory reaches Hilt through the final getHiltInternalFactoryFactory, which forwards to
 * getInjectorFactory.
 */
package app.di;

import app.meldetor.ui.MeldeTorInstanceSelectorFragment;
import app.requestlog.Injector;
import app.requestlog.RequestLogFragment;
import app.settings.ComponentCallback;
import app.settings.ComponentInjector;
import app.settings.MagazineSubscriptionFragment;
import app.settings.PushNotificationsFragment;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.internal.GeneratedComponent;

import flipboard.gui.FragmentInjector;
import flipboard.gui.MagazineInfoDialog;

import mastodon.ui.MastodonFragment;

/**
 * The component of one fragment, as FragmentComponentManager.generatedComponent() returns it. The
 * fragments' injecting bases cast it to their injector interface and pass themselves in; Hilt's
 * fragment view-model factory asks it for the view-model factory.
 */
public abstract class FragmentComponent implements dagger.hilt.android.components.FragmentComponent,
        GeneratedComponent,
        DefaultViewModelFactories.FragmentEntryPoint,
        FragmentInjector,
        Injector,
        ComponentCallback,
        ComponentInjector {

    @Override
    public abstract void inject(MagazineInfoDialog magazineInfoDialog);

    @Override
    public abstract void inject(RequestLogFragment f);

    public abstract void inject(MeldeTorInstanceSelectorFragment fragment);

    @Override
    public abstract void inject(MagazineSubscriptionFragment f);

    @Override
    public abstract void inject(PushNotificationsFragment f);

    public abstract void inject(MastodonFragment mftf);

    /** The factory of the fragment's Hilt view models; the activity component's. */
    public abstract DefaultViewModelFactories.InternalFactoryFactory getInjectorFactory();

    /**
     * Final, so a subclass supplies only getInjectorFactory and Hilt always receives that result.
     */
    @Override
    public final DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
        return getInjectorFactory();
    }
}
