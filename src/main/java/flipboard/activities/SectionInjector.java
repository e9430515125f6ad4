/*
 * Receives a SectionActivity; SectionActivityBase.inject calls it at most once per instance.
 */
package flipboard.activities;

public interface SectionInjector {
    void inject(SectionActivity target);
}
