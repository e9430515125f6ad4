/*
 * On each invoke, returns Wrapper.Builder.resolveChildren for the builder given to the
 * constructor.
 */
package app.functions;

class DeferredBuilderCallY implements kotlin.jvm.functions.Function0 {

    private final Wrapper.Builder t;

    public DeferredBuilderCallY(Wrapper.Builder t) {
        this.t = t;
    }

    @Override
    public Object invoke() {
        return Wrapper.Builder.resolveChildren(t);
    }
}
