/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindP.
 */
package app.binding;

class StringArgBinding_p implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_p(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindP(text, (BindingSource.Frame.Entry) snap);
    }
}
