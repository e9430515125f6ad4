/*
 * Stateless function that casts its argument to StateSnapshot and returns
 * SectionUpdater.restoreSnapshot's result; INSTANCE is a shared ready-made copy.
 */
package app.binding;

import state.StateSnapshot;

class InstanceHolder_s implements functions.UnaryFunction {
    public static final InstanceHolder_s INSTANCE = new InstanceHolder_s();

    public InstanceHolder_s() {}

    @Override
    public Object invoke(Object snapshot) {
        return SectionUpdater.restoreSnapshot((StateSnapshot) snapshot);
    }
}
