/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindN.
 */
package app.binding;

class StringArgBinding_n implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_n(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindN(text, (BindingSource.Frame.Entry) snap);
    }
}
