/*
 * Holds a builder and, on each invoke, passes it to Wrapper.Builder.resolveOwner and returns that
 * result.
 */
package app.functions;

class DeferredBuilderCallC implements kotlin.jvm.functions.Function0 {

    private final Wrapper.Builder target;

    public DeferredBuilderCallC(Wrapper.Builder target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Wrapper.Builder.resolveOwner(target);
    }
}
