/*
 * Predicate that casts its argument to String and accepts it when AdManager.isNotNull does; and,
 * negate and or forward to the interface defaults.
 */
package flipboard.service;

import java.util.function.Predicate;

public final class StringFilterPredicate implements Predicate<Object> {
    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        return AdManager.isNotNull((String) obj);
    }
}
