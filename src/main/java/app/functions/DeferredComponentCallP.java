/*
 * No-argument function returning Module.Section.createDefault for the captured section, recomputed
 * on every invoke rather than stored.
 */
package app.functions;

class DeferredComponentCallP implements kotlin.jvm.functions.Function0 {

    private final Module.Section section;

    public DeferredComponentCallP(Module.Section section) {
        this.section = section;
    }

    @Override
    public Object invoke() {
        return Module.Section.createDefault(section);
    }
}
