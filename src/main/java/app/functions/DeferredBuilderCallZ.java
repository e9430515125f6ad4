/*
 * Turns the Wrapper.Builder.resolveType call into a Kotlin Function0 bound to one builder and
 * evaluated on each invoke.
 */
package app.functions;

class DeferredBuilderCallZ implements kotlin.jvm.functions.Function0 {

    private final Wrapper.Builder builder;

    public DeferredBuilderCallZ(Wrapper.Builder t) {
        this.builder = t;
    }

    @Override
    public Object invoke() {
        return Wrapper.Builder.resolveType(builder);
    }
}
