/*
 * Adapts a Kotlin Function1 to java.util.function.Predicate. The and, or and negate methods keep
 * the interface defaults.
 */
package app.settings;

import kotlin.jvm.functions.Function1;

import java.util.function.Predicate;

public final class FilterPredicate implements Predicate{
    public final Function1 function;

    public FilterPredicate(Function1 function) {
        this.function = function;
    }

    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    /**
     * Passes the function and the tested object unchanged to
     * PushNotificationsFragment.testPredicate, and this class never calls the function itself.
     */
    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        return PushNotificationsFragment.testPredicate(function, obj);
    }
}
