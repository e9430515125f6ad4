/*
 * Declares the single hook that supplies a FlipboardApplication's injected members.
 */
package app.di;

import flipboard.app.FlipboardApplication;

public interface AppInjector {
    void injectApplication(FlipboardApplication flipboardApplication);
}
