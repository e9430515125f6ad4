/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindUpperR.
 */
package app.binding;

class StringArgBinding_R implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_R(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindUpperR(text, (BindingSource.Frame.Entry) snap);
    }
}
