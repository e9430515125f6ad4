/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindUpperN.
 */
package app.binding;

class StringArgBinding_N implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_N(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindUpperN(text, (BindingSource.Frame.Entry) snap);
    }
}
