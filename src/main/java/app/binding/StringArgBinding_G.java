/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindUpperG.
 */
package app.binding;

class StringArgBinding_G implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_G(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindUpperG(text, (BindingSource.Frame.Entry) snap);
    }
}
