/*
 * Wraps Wrapper.Builder.resolveTarget as a no-argument Kotlin function and calls it with the
 * captured builder on every invoke.
 */
package app.functions;

class DeferredBuilderCallA implements kotlin.jvm.functions.Function0 {
    final private Wrapper.Builder target;

    public DeferredBuilderCallA(Wrapper.Builder target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Wrapper.Builder.resolveTarget(target);
    }
}
