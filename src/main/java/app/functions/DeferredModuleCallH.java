/*
 * A lazy hook whose invoke calls Module.loadNested with the module passed to the constructor.
 */
package app.functions;

class DeferredModuleCallH implements kotlin.jvm.functions.Function0 {

    private final Module target;

    public DeferredModuleCallH(Module m2) {
        this.target = m2;
    }

    @Override
    public Object invoke() {
        return Module.loadNested(target);
    }
}
