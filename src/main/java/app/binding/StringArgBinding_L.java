/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindUpperL.
 */
package app.binding;

class StringArgBinding_L implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_L(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindUpperL(text, (BindingSource.Frame.Entry) snap);
    }
}
