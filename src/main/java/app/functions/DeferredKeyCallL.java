/*
 * Kotlin Function0 whose invoke returns Module.Key.resolveName applied to the key supplied at
 * construction.
 */
package app.functions;

class DeferredKeyCallL implements kotlin.jvm.functions.Function0 {

    final private Module.Key key;

    public DeferredKeyCallL(Module.Key initialState) {
        this.key = initialState;
    }

    @Override
    public Object invoke() {
        return Module.Key.resolveName(this.key);
    }
}
