/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindUpperM.
 */
package app.binding;

class StringArgBinding_M implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_M(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindUpperM(text, (BindingSource.Frame.Entry) snap);
    }
}
