/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindG.
 */
package app.binding;

class StringArgBinding_g implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_g(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindG(text, (BindingSource.Frame.Entry) snap);
    }
}
