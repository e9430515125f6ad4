/*
 * Stores a builder plus a Wrapper, and each time invoke runs it hands both to
 * Wrapper.Builder.resolveParent and returns whatever that call gives.
 */
package app.functions;

class DeferredBuilderCallG implements kotlin.jvm.functions.Function0 {

    private final Wrapper.Builder target;

    private final Wrapper initialized;

    public DeferredBuilderCallG(Wrapper.Builder t, Wrapper initialized) {
        this.target = t;
        this.initialized = initialized;
    }

    @Override
    public Object invoke() {
        return Wrapper.Builder.resolveParent(target, initialized);
    }
}
