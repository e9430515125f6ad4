/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindUpperQ.
 */
package app.binding;

class StringArgBinding_Q implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_Q(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindUpperQ(text, (BindingSource.Frame.Entry) snap);
    }
}
