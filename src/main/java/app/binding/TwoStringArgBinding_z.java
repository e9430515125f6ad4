/*
 * Captures two strings and forwards them in constructor order, plus the argument cast to
 * BindingSource.Frame.Entry, to BindingFunctions.bindZ.
 */
package app.binding;

class TwoStringArgBinding_z implements functions.UnaryFunction {
    private final String first;
    private final String second;

    public TwoStringArgBinding_z(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindZ(first, second, (BindingSource.Frame.Entry) snap);
    }
}
