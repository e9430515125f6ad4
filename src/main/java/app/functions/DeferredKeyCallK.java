/*
 * Defers Module.Key.resolveKey for one captured key until invoke is called.
 */
package app.functions;

class DeferredKeyCallK implements kotlin.jvm.functions.Function0 {

    private final Module.Key key;

    public DeferredKeyCallK(Module.Key key) {
        this.key = key;
    }

    @Override
    public Object invoke() {
        return Module.Key.resolveKey(key);
    }
}
