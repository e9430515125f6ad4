package flipboard.service;

import Md.l_2;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

/**
 * Adapts Section.ItemFilter.matches to java.util.function.Predicate for a fixed section. The
 * default methods hand off to the desugared helpers so they work on platforms without Java 8
 * default methods.
 */
public final class SectionPredicate implements Predicate {
    public final l_2 section;

    public SectionPredicate(l_2 section) {
        this.section = section;
    }

    @Override
    public final boolean test(Object obj) {
        return Section.ItemFilter.matches(this.section, obj);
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
}
