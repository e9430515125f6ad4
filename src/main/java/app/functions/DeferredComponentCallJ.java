/*
 * Function1 adapter that passes the captured component and the argument, cast to Entry, to
 * Wrapper.Component.convertEntry on each invoke.
 */
package app.functions;

import entities.Entry;

class DeferredComponentCallJ implements kotlin.jvm.functions.Function1 {

    final private Wrapper.Component t;

    public DeferredComponentCallJ(Wrapper.Component component) {
        this.t = component;
    }

    @Override
    public Object invoke(Object value) {
        return Wrapper.Component.convertEntry(t, (Entry) value);
    }
}
