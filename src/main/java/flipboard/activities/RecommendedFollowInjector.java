/*
 * Receives a RecommendedFollowActivity; RecommendedFollowActivityBase.inject calls it at most once
 * per instance.
 */
package flipboard.activities;

public interface RecommendedFollowInjector {
    void inject(RecommendedFollowActivity activity);
}
