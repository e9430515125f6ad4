/*
 * Stateless function that casts its argument to ModelEvent and returns
 * SectionUpdater.handleOtherEvent's result; INSTANCE is a shared ready-made copy.
 */
package app.binding;

import model.ModelEvent;

class InstanceHolder_m implements functions.UnaryFunction {
    public static final InstanceHolder_m INSTANCE = new InstanceHolder_m();

    public InstanceHolder_m() {}

    @Override
    public Object invoke(Object event) {
        return SectionUpdater.handleOtherEvent((ModelEvent) event);
    }
}
