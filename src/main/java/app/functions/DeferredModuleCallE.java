/*
 * Wraps Module.loadSettings for one module so the load runs only when invoke is called.
 */
package app.functions;

class DeferredModuleCallE implements kotlin.jvm.functions.Function0 {

    private final Module target;

    public DeferredModuleCallE(Module t) {
        this.target = t;
    }

    @Override
    public Object invoke() {
        return Module.loadSettings(target);
    }
}
