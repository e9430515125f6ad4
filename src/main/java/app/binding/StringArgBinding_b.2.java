/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindB.
 */
package app.binding;

class StringArgBinding_b implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_b(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindB(text, (BindingSource.Frame.Entry) snap);
    }
}
