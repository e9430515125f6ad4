/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindK.
 */
package app.binding;

class StringArgBinding_k implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_k(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindK(text, (BindingSource.Frame.Entry) snap);
    }
}
