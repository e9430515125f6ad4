/*
 * Captures two strings and forwards them in constructor order, plus the argument cast to
 * BindingSource.Frame.Entry, to BindingFunctions.bindX.
 */
package app.binding;

class TwoStringArgBinding_x implements functions.UnaryFunction {
    private final String first;
    private final String second;

    public TwoStringArgBinding_x(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindX(first, second, (BindingSource.Frame.Entry) snap);
    }
}
