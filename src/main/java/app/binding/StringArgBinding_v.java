/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindV.
 */
package app.binding;

class StringArgBinding_v implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_v(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindV(text, (BindingSource.Frame.Entry) snap);
    }
}
