/*
 * Binds a ContextItem and an action key, then passes each call's raw argument, uncast, to
 * ContextItem.modelAction with both.
 */
package app.binding;

class ModelActionBinding implements functions.UnaryFunction {
    private final ContextItem model;
    private final ContextItem.Key action;

    public ModelActionBinding(ContextItem model, ContextItem.Key action) {
        this.model = model;
        this.action = action;
    }

    @Override
    public Object invoke(Object key) {
        return ContextItem.modelAction(model, action, key);
    }
}
