/*
 * Function1 whose invoke casts its argument to Entry and calls Module.Section.createEntry with the
 * stored section, the stored Module and that entry.
 */
package app.functions;

import entities.Entry;

class DeferredComponentCallO implements kotlin.jvm.functions.Function1 {

    private final Module.Section target;
    private final Module diff;

    public DeferredComponentCallO(Module.Section t, Module d) {
        this.target = t;
        this.diff = d;
    }

    @Override
    public Object invoke(Object value) {
        return Module.Section.createEntry(target, diff, (Entry) value);
    }
}
