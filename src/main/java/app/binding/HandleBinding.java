/*
 * Adapts a one-argument function call to SectionUpdater.handleEventFor, pairing the ModelHost
 * captured at construction with the event cast to ModelEvent.
 */
package app.binding;

import model.ModelEvent;
import model.ModelHost;

class HandleBinding implements functions.UnaryFunction {
    private final ModelHost handle;

    public HandleBinding(ModelHost handle) {
        this.handle = handle;
    }

    @Override
    public Object invoke(Object event) {
        return SectionUpdater.handleEventFor(handle, (ModelEvent) event);
    }
}
