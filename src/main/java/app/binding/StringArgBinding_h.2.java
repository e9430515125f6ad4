/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindH.
 */
package app.binding;

class StringArgBinding_h implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_h(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindH(text, (BindingSource.Frame.Entry) snap);
    }
}
