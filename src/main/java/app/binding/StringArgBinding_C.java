/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindUpperC.
 */
package app.binding;

class StringArgBinding_C implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_C(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindUpperC(text, (BindingSource.Frame.Entry) snap);
    }
}
