/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindU.
 */
package app.binding;

class StringArgBinding_u implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_u(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindU(text, (BindingSource.Frame.Entry) snap);
    }
}
