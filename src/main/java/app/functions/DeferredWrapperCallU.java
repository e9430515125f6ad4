package app.functions;

/**
 * Evaluates the wrapped function through Wrapper when invoke is called.
 */
class DeferredWrapperCallU implements Md.a_2 {

    private final Md.a_2 target;

    public DeferredWrapperCallU(Md.a_2 t) {
        this.target = t;
    }

    @Override
    public Object invoke() {
        return Wrapper.evaluate(target);
    }
}
