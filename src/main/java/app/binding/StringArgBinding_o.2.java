/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindO.
 */
package app.binding;

class StringArgBinding_o implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_o(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindO(text, (BindingSource.Frame.Entry) snap);
    }
}
