package flipboard.activities;

import kotlin.jvm.functions.Function1;

import java.util.function.Predicate;

/**
 * Wraps a function to implement Predicate
 */
public final class LambdaPredicate implements Predicate {
    /**
     * Wrapped function handed to the helper for every test call.
     */
    public final Function1 function;

    @Override
    public final boolean test(Object obj) {
        return (Boolean) this.function.invoke(obj);
    }

    public LambdaPredicate(Function1 function) {
        this.function = function;
    }

    /**
     * Default and, negate and or come from java.util.function.Predicate's defaults.
     */
    public Predicate and(Predicate other) {
        return Predicate.super.and(other);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(Predicate other) {
        return Predicate.super.or(other);
    }
}
