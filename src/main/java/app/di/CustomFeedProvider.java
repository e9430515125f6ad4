package app.di;

import com.flipboard.customFeed.WebdomainRepository;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * Returns the WebdomainRepository that AppModule builds in provideCustomFeedRepository.
 */
public final class CustomFeedProvider implements Factory {
    public static WebdomainRepository provideCustomFeed() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCustomFeedRepository());
    }
}
