/*
 * Adapts a Kotlin one-argument function to java.util.function.Predicate. test passes the stored
 * function and the tested object to RecommendedFollowActivity.testPredicate, which produces the
 * result.
 */
package flipboard.activities;

import kotlin.jvm.functions.Function1;

import java.util.function.Predicate;

public final class RecommendedFollowPredicate implements Predicate {
    public final Function1 condition;

    public RecommendedFollowPredicate(Function1 condition) {
        this.condition = condition;
    }

    @Override
    public final boolean test(Object obj) {
        return RecommendedFollowActivity.testPredicate(this.condition, obj);
    }
}
