/*
 * Captures a Module and a Handle, and invoke passes both, Module first, to the static
 * Module.Section.createFromHandle and returns its result.
 */
package app.functions;

import core.Handle;

class DeferredComponentCallQ implements kotlin.jvm.functions.Function0 {

    private final Module target;
    private final Handle initialized;

    public DeferredComponentCallQ(Module t, Handle f) {
        this.target = t;
        this.initialized = f;
    }

    @Override
    public Object invoke() {
        return Module.Section.createFromHandle(target, initialized);
    }
}
