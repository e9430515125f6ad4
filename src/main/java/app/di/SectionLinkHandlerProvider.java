package app.di;

import Md.q_2;

import android.content.Context;

import com.flipboard.data.models.ValidSectionLink;

import gb.c_2;
import gb.d_2;

/**
 * Returns the section link action taking a Context, a ValidSectionLink and a String.
 */
public final class SectionLinkHandlerProvider implements d_2 {
    public static q_2<Context, ValidSectionLink, String, zd.O_2> provideSectionLinkHandler() {
        return c_2.c(AppModule.INSTANCE.provideSectionLinkAction());
    }
}
