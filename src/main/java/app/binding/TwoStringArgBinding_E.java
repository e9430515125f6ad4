/*
 * Captures two strings and forwards them in constructor order, plus the argument cast to
 * BindingSource.Frame.Entry, to BindingFunctions.bindUpperE.
 */
package app.binding;

class TwoStringArgBinding_E implements functions.UnaryFunction {
    private final String first;
    private final String second;

    public TwoStringArgBinding_E(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindUpperE(first, second, (BindingSource.Frame.Entry) snap);
    }
}
