/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindJ.
 */
package app.binding;

class StringArgBinding_j implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_j(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindJ(text, (BindingSource.Frame.Entry) snap);
    }
}
