/*
 * Captures a ContextItem and a ValueRef and hands each call's argument, cast to ContextItem.Key,
 * to ContextItem.modelRef.
 */
package app.binding;

class ModelRefBinding implements functions.UnaryFunction {
    private final ContextItem model;
    private final values.ValueRef ref;

    public ModelRefBinding(ContextItem model, values.ValueRef ref) {
        this.model = model;
        this.ref = ref;
    }

    @Override
    public Object invoke(Object key) {
        return ContextItem.modelRef(model, ref, (ContextItem.Key) key);
    }
}
