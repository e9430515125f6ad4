/*
 * Supplies a three-argument action taking a Context, a ValidSectionLink and a String, obtained
 * from AppModule.provideSectionLinkAction(). The factory has no constructor dependencies, so every
 * create() returns the single InstanceHolder instance.
 */
package app.di;

import kotlin.jvm.functions.Function3;

import android.content.Context;

import com.flipboard.data.models.ValidSectionLink;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

public final class SectionLinkHandlerProvider implements Factory<Function3<Context, ValidSectionLink, String, kotlin.Unit>> {
    @Override
    public Function3<Context, ValidSectionLink, String, kotlin.Unit> get() {
        return provideSectionLinkHandler();
    }

    public static SectionLinkHandlerProvider create() {
        return InstanceHolder.INSTANCE;
    }

    public static Function3<Context, ValidSectionLink, String, kotlin.Unit> provideSectionLinkHandler() {
        // Only the handler is returned; nothing runs until the caller invokes it with all three
        // arguments.
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSectionLinkAction());
    }

    private static final class InstanceHolder {
        private static final SectionLinkHandlerProvider INSTANCE = new SectionLinkHandlerProvider();
    }
}
