/*
 * Defers Module.loadMembers on the captured module to each call of invoke.
 */
package app.functions;

class DeferredModuleCallG implements kotlin.jvm.functions.Function0 {

    private final Module target;

    public DeferredModuleCallG(Module t) {
        this.target = t;
    }

    @Override
    public Object invoke() {
        return Module.loadMembers(target);
    }
}
