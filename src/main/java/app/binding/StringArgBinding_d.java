/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindD.
 */
package app.binding;

class StringArgBinding_d implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_d(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindD(text, (BindingSource.Frame.Entry) snap);
    }
}
