/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindUpperH.
 */
package app.binding;

class StringArgBinding_H implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_H(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindUpperH(text, (BindingSource.Frame.Entry) snap);
    }
}
