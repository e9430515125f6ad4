package app.binding;

/**
 * Forwards a numeric key, together with the captured ScopeState and view-model array, to
 * ContextItem.indexedSource.
 */
class IndexedArrayBinding implements functions.UnaryFunction {
    private final ScopeState source;
    private final ComposeViewModel[] items;

    public IndexedArrayBinding(ScopeState source, ComposeViewModel[] items) {
        this.source = source;
        this.items = items;
    }

    @Override
    public Object invoke(Object key) {
        // Any Number subtype is accepted; intValue truncates, so a Double 2.7 yields index 2.
        int index = ((Number) key).intValue();
        return ContextItem.indexedSource(source, items, index);
    }
}
