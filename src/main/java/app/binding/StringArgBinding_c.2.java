/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindC.
 */
package app.binding;

class StringArgBinding_c implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_c(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindC(text, (BindingSource.Frame.Entry) snap);
    }
}
