package app.functions;

/**
 * Defers loadDefaults on the module until invoke is called.
 */
class DeferredModuleCallI implements Md.a_2 {

    private final Module target;

    public DeferredModuleCallI(Module t) {
        this.target = t;
    }

    @Override
    public Object invoke() {
        return Module.loadDefaults(target);
    }
}
