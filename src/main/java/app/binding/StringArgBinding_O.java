/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindUpperO.
 */
package app.binding;

class StringArgBinding_O implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_O(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindUpperO(text, (BindingSource.Frame.Entry) snap);
    }
}
