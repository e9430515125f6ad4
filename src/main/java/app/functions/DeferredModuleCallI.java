/*
 * Captures a module so that Module.loadDefaults is called only when invoke runs.
 */
package app.functions;

class DeferredModuleCallI implements kotlin.jvm.functions.Function0 {

    private final Module target;

    public DeferredModuleCallI(Module t) {
        this.target = t;
    }

    @Override
    public Object invoke() {
        return Module.loadDefaults(target);
    }
}
