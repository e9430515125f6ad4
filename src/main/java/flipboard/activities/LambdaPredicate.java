package flipboard.activities;

import kotlin.jvm.functions.Function1;

import j$.util.function.Predicate$_CC;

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
        return TopicPickerActivity$PredicateHelper.test(this.function, obj);
    }

    public LambdaPredicate(Function1 function1) {
        this.function = function1;
    }

    /**
     * Default and, negate and or come from the desugared Predicate helper, so they compose like
     * java.util.function.Predicate.
     */
    public Predicate and(Predicate other) {
        return Predicate$_CC.$default$and(this, other);
    }

    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public Predicate or(Predicate other) {
        return Predicate$_CC.$default$or(this, other);
    }
}
