/*
 * Contract for values that report an integer index and a text label.
 */
package flipboard.service;

public interface LabeledValue {
    int getIndex();

    String getLabel();
}
