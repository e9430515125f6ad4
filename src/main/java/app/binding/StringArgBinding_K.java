/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindUpperK.
 */
package app.binding;

class StringArgBinding_K implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_K(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindUpperK(text, (BindingSource.Frame.Entry) snap);
    }
}
