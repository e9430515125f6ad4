package flipboard.service;

import kotlin.jvm.functions.Function1;

import java.util.function.Predicate;

/**
 * Adapts Section.ItemFilter.matches to java.util.function.Predicate for a fixed section. The
 * default methods hand off to the interface's own default implementations.
 */
public final class SectionPredicate implements Predicate {
    public final Function1 section;

    public SectionPredicate(Function1 section) {
        this.section = section;
    }

    @Override
    public final boolean test(Object obj) {
        return Section.ItemFilter.matches(this.section, obj);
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
}
