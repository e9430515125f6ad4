package app.settings;

import Md.l_2;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

/**
 * Adapts a function object to a Predicate; and, negate and or use the library default combinators.
 */
public final class FilterPredicate implements Predicate{
    public final l_2 function;

    public FilterPredicate(l_2 function) {
        this.function = function;
    }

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
        // The result depends only on the stored function and the tested object.
        return PushNotificationsFragment.testPredicate(function, obj);
    }
}
