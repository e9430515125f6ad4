/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindE.
 */
package app.binding;

class StringArgBinding_e implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_e(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindE(text, (BindingSource.Frame.Entry) snap);
    }
}
