/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindUpperJ.
 */
package app.binding;

class StringArgBinding_J implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_J(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindUpperJ(text, (BindingSource.Frame.Entry) snap);
    }
}
