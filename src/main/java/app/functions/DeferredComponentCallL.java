/*
 * Delays Wrapper.Component.updateFor. The component and Wrapper given to the constructor are kept
 * and passed to it whenever invoke runs.
 */
package app.functions;

class DeferredComponentCallL implements kotlin.jvm.functions.Function0 {

    private final Wrapper.Component target;
    private final Wrapper initialized;

    public DeferredComponentCallL(Wrapper.Component t, Wrapper initialState) {
        this.target = t;
        this.initialized = initialState;
    }

    @Override
    public Object invoke() {
        return Wrapper.Component.updateFor(target, initialized);
    }
}
