/*
 * Holds a raw List and returns Module.Key.fromList of it on each invoke.
 */
package app.functions;

import java.util.List;

class DeferredListCall implements kotlin.jvm.functions.Function0 {

    private final List t;

    public DeferredListCall(List t) {
        this.t = t;
    }

    @Override
    public Object invoke() {
        return Module.Key.fromList(t);
    }
}
