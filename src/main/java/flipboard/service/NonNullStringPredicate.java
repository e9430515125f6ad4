/*
 * Predicate that accepts any non-null value after casting it to String, so a non-String argument
 * throws ClassCastException; and, negate and or forward to the interface defaults.
 */
package flipboard.service;

import java.util.Objects;
import java.util.function.Predicate;

public final class NonNullStringPredicate implements Predicate {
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
        return Objects.nonNull((String) obj);
    }
}
