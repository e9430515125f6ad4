package app.di;

import com.flipboard.customFeed.WebdomainRepository;

import gb.c_2;
import gb.d_2;

/**
 * Returns the WebdomainRepository that AppModule builds in provideCustomFeedRepository.
 */
public final class CustomFeedProvider implements d_2 {
    public static WebdomainRepository provideCustomFeed() {
        return c_2.c(AppModule.INSTANCE.provideCustomFeedRepository());
    }
}
