/*
 * Defers Source.load on the captured source until invoke runs, and repeats it on each invoke.
 */
package app.functions;

class DeferredSourceCallQ implements kotlin.jvm.functions.Function0 {

    private final Source t;

    public DeferredSourceCallQ(Source source) {
        this.t = source;
    }

    @Override
    public Object invoke() {
        return Source.load(t);
    }
}
