/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindUpperB.
 */
package app.binding;

class StringArgBinding_B implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_B(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindUpperB(text, (BindingSource.Frame.Entry) snap);
    }
}
