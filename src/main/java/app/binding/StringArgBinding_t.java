/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindT.
 */
package app.binding;

class StringArgBinding_t implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_t(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindT(text, (BindingSource.Frame.Entry) snap);
    }
}
