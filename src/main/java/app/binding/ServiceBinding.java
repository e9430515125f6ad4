package app.binding;

import discovery.DiscoveryModuleDisplayStyle;

/**
 * Holds a DiscoveryModuleDisplayStyle and passes it, with the argument cast to
 * BindingSource.Frame.Entry, to BindingFunctions.bindQ on every call.
 */
class ServiceBinding implements functions.UnaryFunction {
    private final DiscoveryModuleDisplayStyle service;

    public ServiceBinding(DiscoveryModuleDisplayStyle service) {
        this.service = service;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindQ(service, (BindingSource.Frame.Entry) snap);
    }
}
