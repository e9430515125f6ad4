/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindS.
 */
package app.binding;

class StringArgBinding_s implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_s(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindS(text, (BindingSource.Frame.Entry) snap);
    }
}
