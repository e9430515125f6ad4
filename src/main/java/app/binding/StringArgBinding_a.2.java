/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindA.
 */
package app.binding;

class StringArgBinding_a implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_a(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindA(text, (BindingSource.Frame.Entry) snap);
    }
}
