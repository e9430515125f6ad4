/*
 * Hands out one shared factory object. Its get asks AppModule for the item usage-event builder on
 * every call, and nothing beyond the factory itself is cached here.
 */
package app.di;

import kotlin.jvm.functions.Function4;

import flipboard.toolbox.usage.UsageEvent;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * Returns AppModule's builder of the usage event of an action on an item of a section.
 */
public final class AttributionInfo implements Factory<Function4<UsageEvent.EventCategory, UsageEvent.EventAction, String, String, UsageEvent>> {
    @Override
    public Function4<UsageEvent.EventCategory, UsageEvent.EventAction, String, String, UsageEvent> get() {
        return provide();
    }

    public static AttributionInfo create() {
        // The holder class is loaded on the first call, so the single instance is built lazily and
        // only once.
        return InstanceHolder.INSTANCE;
    }

    public static Function4<UsageEvent.EventCategory, UsageEvent.EventAction, String, String, UsageEvent> provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCommonItemUsageEvent());
    }

    private static final class InstanceHolder {
        private static final AttributionInfo INSTANCE = new AttributionInfo();
    }
}
