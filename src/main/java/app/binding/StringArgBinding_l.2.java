/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindL.
 */
package app.binding;

class StringArgBinding_l implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_l(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindL(text, (BindingSource.Frame.Entry) snap);
    }
}
