/*
 * Defers Wrapper.Builder.resolveSource for the captured builder. Each invoke makes a fresh call
 * and caches nothing.
 */
package app.functions;

class DeferredBuilderCallB implements kotlin.jvm.functions.Function0 {

    final private Wrapper.Builder target;

    public DeferredBuilderCallB(Wrapper.Builder target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Wrapper.Builder.resolveSource(target);
    }
}
