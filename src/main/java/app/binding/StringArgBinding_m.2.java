/*
 * Captures one string and passes it, with the argument cast to BindingSource.Frame.Entry, to
 * BindingFunctions.bindM.
 */
package app.binding;

class StringArgBinding_m implements functions.UnaryFunction {
    private final String text;

    public StringArgBinding_m(String text) {
        this.text = text;
    }

    @Override
    public Object invoke(Object snap) {
        return BindingFunctions.bindM(text, (BindingSource.Frame.Entry) snap);
    }
}
