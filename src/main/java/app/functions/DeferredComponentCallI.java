/*
 * Adapts Wrapper.Component.filterEntry to Function1. Invoke casts its argument to Entry, so any
 * other non-null type throws ClassCastException.
 */
package app.functions;

import entities.Entry;

class DeferredComponentCallI implements kotlin.jvm.functions.Function1 {

    final private Wrapper.Component target;

    public DeferredComponentCallI(Wrapper.Component component) {
        this.target = component;
    }

    @Override
    public Object invoke(Object value) {
        return Wrapper.Component.filterEntry(target, (Entry) value);
    }
}
