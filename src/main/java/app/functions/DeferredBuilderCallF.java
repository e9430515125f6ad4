/*
 * Binds a builder and a Wrapper together, and invoke forwards both, builder first, to
 * Wrapper.Builder.resolveWith and returns its result.
 */
package app.functions;

class DeferredBuilderCallF implements kotlin.jvm.functions.Function0 {
    private final Wrapper.Builder target;
    private final Wrapper initialized;

    public DeferredBuilderCallF(Wrapper.Builder t, Wrapper f) {
        this.target = t;
        this.initialized = f;
    }

    @Override
    public Object invoke() {
        return Wrapper.Builder.resolveWith(target, initialized);
    }
}
