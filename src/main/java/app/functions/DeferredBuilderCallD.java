/*
 * A Kotlin no-argument function whose invoke returns Wrapper.Builder.resolveEntries applied to the
 * builder captured at construction.
 */
package app.functions;

class DeferredBuilderCallD implements kotlin.jvm.functions.Function0 {

    private final Wrapper.Builder target;

    public DeferredBuilderCallD(Wrapper.Builder target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Wrapper.Builder.resolveEntries(target);
    }
}
