/*
 * Calls Module.Loader.load on the stored module each time invoke is called.
 */
package app.functions;

class DeferredModuleCallN implements kotlin.jvm.functions.Function0 {

    private final Module target;

    public DeferredModuleCallN(Module t) {
        this.target = t;
    }

    @Override
    public Object invoke() {
        return Module.Loader.load(target);
    }
}
