/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindR.
 */
package app.binding;

class StringArgBinding_r implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_r(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindR(text, (BindingSource.Frame.Entry) snap);
    }
}
