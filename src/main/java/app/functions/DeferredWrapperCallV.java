/*
 * Returns Wrapper.resolve for the captured Wrapper on every invoke, and nothing is cached.
 */
package app.functions;

class DeferredWrapperCallV implements kotlin.jvm.functions.Function0 {

    private final Wrapper view;

    public DeferredWrapperCallV(Wrapper view) {
        this.view = view;
    }

    @Override
    public Object invoke() {
        return Wrapper.resolve(view);
    }
}
