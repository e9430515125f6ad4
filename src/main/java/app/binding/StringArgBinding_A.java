/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindUpperA.
 */
package app.binding;

class StringArgBinding_A implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_A(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindUpperA(text, (BindingSource.Frame.Entry) snap);
    }
}
