/*
 * Defers Wrapper.Component.createFor until invoke, passing the stored component first and the
 * stored Wrapper second. Nothing is cached between calls.
 */
package app.functions;

class DeferredComponentCallK implements kotlin.jvm.functions.Function0 {

    private final Wrapper.Component target;
    private final Wrapper initialized;

    public DeferredComponentCallK(Wrapper.Component t, Wrapper initialized) {
        this.target = t;
        this.initialized = initialized;
    }

    @Override
    public Object invoke() {
        return Wrapper.Component.createFor(target, initialized);
    }
}
