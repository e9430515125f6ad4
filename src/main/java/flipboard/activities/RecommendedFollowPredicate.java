package flipboard.activities;

import Md.l_2;

import java.util.function.Predicate;

public final class RecommendedFollowPredicate implements Predicate {
    public final l_2 condition;

    public RecommendedFollowPredicate(l_2 condition) {
        this.condition = condition;
    }

    @Override
    public final boolean test(Object obj) {
        return RecommendedFollowActivity.testPredicate(this.condition, obj);
    }
}
