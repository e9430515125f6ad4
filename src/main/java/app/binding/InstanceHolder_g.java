/*
 * Stateless function that casts its argument to StateSnapshot and returns
 * SectionUpdater.snapshotState's result; INSTANCE is a shared ready-made copy.
 */
package app.binding;

import state.StateSnapshot;

class InstanceHolder_g implements functions.UnaryFunction {
    public static final InstanceHolder_g INSTANCE = new InstanceHolder_g();

    public InstanceHolder_g() {}

    @Override
    public Object invoke(Object seed) {
        return SectionUpdater.snapshotState((StateSnapshot) seed);
    }
}
