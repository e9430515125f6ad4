/*
 * One-argument Kotlin function that casts its argument to Entry and maps it through
 * Wrapper.Component.mapEntry with the captured component.
 */
package app.functions;

import entities.Entry;

class DeferredComponentCallH implements kotlin.jvm.functions.Function1 {

    final private Wrapper.Component target;

    public DeferredComponentCallH(Wrapper.Component c2) {
        this.target = c2;
    }

    @Override
    public Object invoke(Object value) {
        return Wrapper.Component.mapEntry(target, (Entry) value);
    }
}
