/*
 * Captures a builder so that Wrapper.Builder.resolveNames runs only when invoke is called, once
 * per call.
 */
package app.functions;

class DeferredBuilderCallE implements kotlin.jvm.functions.Function0 {

    private final Wrapper.Builder target;

    public DeferredBuilderCallE(Wrapper.Builder t) {
        this.target = t;
    }

    @Override
    public Object invoke() {
        return Wrapper.Builder.resolveNames(target);
    }
}
