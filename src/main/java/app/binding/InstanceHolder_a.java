/*
 * Stateless function that casts its argument to ModelEvent and returns
 * SectionUpdater.handleEvent's result; INSTANCE is a shared ready-made copy.
 */
package app.binding;

import model.ModelEvent;

class InstanceHolder_a implements functions.UnaryFunction {
    public static final InstanceHolder_a INSTANCE = new InstanceHolder_a();

    public InstanceHolder_a() {}

    @Override
    public Object invoke(Object event) {
        return SectionUpdater.handleEvent((ModelEvent) event);
    }
}
