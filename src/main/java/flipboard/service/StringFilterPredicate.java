package flipboard.service;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

/**
 * Keeps only strings accepted by AdManager.isNotNull; non-String input throws ClassCastException.
 */
public final class StringFilterPredicate implements Predicate {
    public Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        return AdManager.isNotNull((String) obj);
    }
}
