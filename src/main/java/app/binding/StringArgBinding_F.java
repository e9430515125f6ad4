/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindUpperF.
 */
package app.binding;

class StringArgBinding_F implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_F(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindUpperF(text, (BindingSource.Frame.Entry) snap);
    }
}
