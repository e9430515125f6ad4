package app.di;

import Md.q_2;

import gb.c_2;
import gb.d_2;

/**
 * Returns the alert shower, which takes three strings and returns O_2.
 */
public final class TripleStringProvider implements d_2 {
    public static q_2<String, String, String, zd.O_2> provideTripleString() {
        return c_2.c(AppModule.INSTANCE.provideAlertShower());
    }
}
