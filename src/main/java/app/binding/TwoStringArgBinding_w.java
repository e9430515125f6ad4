/*
 * Captures two strings and forwards them in constructor order, plus the argument cast to
 * BindingSource.Frame.Entry, to BindingFunctions.bindW.
 */
package app.binding;

class TwoStringArgBinding_w implements functions.UnaryFunction {
    private final String first;
    private final String second;

    public TwoStringArgBinding_w(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindW(first, second, (BindingSource.Frame.Entry) snap);
    }
}
