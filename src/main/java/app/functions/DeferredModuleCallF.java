/*
 * Returns Module.loadValues for the stored module whenever invoke is called.
 */
package app.functions;

class DeferredModuleCallF implements kotlin.jvm.functions.Function0 {

    final private Module t;

    public DeferredModuleCallF(Module module) {
        this.t = module;
    }

    @Override
    public Object invoke() {
        return Module.loadValues(t);
    }
}
