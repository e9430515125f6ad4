/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindUpperI.
 */
package app.binding;

class StringArgBinding_I implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_I(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindUpperI(text, (BindingSource.Frame.Entry) snap);
    }
}
