/*
 * Supplies the WebdomainRepository built by AppModule.provideCustomFeedRepository(), which takes
 * no inputs. One stateless factory instance is shared through create().
 */
package app.di;

import com.flipboard.customFeed.WebdomainRepository;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

public final class CustomFeedProvider implements Factory<WebdomainRepository> {
    @Override
    public WebdomainRepository get() {
        return provideCustomFeed();
    }

    public static CustomFeedProvider create() {
        return InstanceHolder.INSTANCE;
    }

    public static WebdomainRepository provideCustomFeed() {
        // A null from the module fails here with a NullPointerException instead of reaching
        // callers.
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCustomFeedRepository());
    }

    private static final class InstanceHolder {
        private static final CustomFeedProvider INSTANCE = new CustomFeedProvider();
    }
}
