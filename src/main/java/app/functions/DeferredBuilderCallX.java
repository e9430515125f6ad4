/*
 * Postpones Wrapper.Builder.resolveBase until invoke, passing the builder held in builderView
 * unchanged on every call.
 */
package app.functions;

class DeferredBuilderCallX implements kotlin.jvm.functions.Function0 {

    private final Wrapper.Builder builderView;

    public DeferredBuilderCallX(Wrapper.Builder builder) {
        this.builderView = builder;
    }

    @Override
    public Object invoke() {
        return Wrapper.Builder.resolveBase(this.builderView);
    }
}
