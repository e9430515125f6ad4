/*
 * Calls Module.loadItems on the captured module each time invoke is called.
 */
package app.functions;

class DeferredModuleCallD implements kotlin.jvm.functions.Function0 {

    final private Module view;

    public DeferredModuleCallD(Module t) {
        this.view = t;
    }

    @Override
    public Object invoke() {
        return Module.loadItems(view);
    }
}
