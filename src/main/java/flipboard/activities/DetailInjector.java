/*
 * Receives a DetailActivity; DetailActivityBase.inject calls it at most once per instance.
 */
package flipboard.activities;

public interface DetailInjector {
    void inject(DetailActivity target);
}
