/*
 * Wraps another Function0, and invoke hands that inner function, not invoked here, to
 * Wrapper.evaluate and returns the result.
 */
package app.functions;

class DeferredWrapperCallU implements kotlin.jvm.functions.Function0 {

    private final kotlin.jvm.functions.Function0 target;

    public DeferredWrapperCallU(kotlin.jvm.functions.Function0 t) {
        this.target = t;
    }

    @Override
    public Object invoke() {
        return Wrapper.evaluate(target);
    }
}
