/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindUpperP.
 */
package app.binding;

class StringArgBinding_P implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_P(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindUpperP(text, (BindingSource.Frame.Entry) snap);
    }
}
