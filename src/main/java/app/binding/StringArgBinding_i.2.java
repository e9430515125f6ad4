/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindI.
 */
package app.binding;

class StringArgBinding_i implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_i(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindI(text, (BindingSource.Frame.Entry) snap);
    }
}
