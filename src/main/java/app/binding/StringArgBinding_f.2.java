/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindF.
 */
package app.binding;

class StringArgBinding_f implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_f(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindF(text, (BindingSource.Frame.Entry) snap);
    }
}
