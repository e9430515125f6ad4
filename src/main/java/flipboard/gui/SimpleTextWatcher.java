/*
 * Adapts TextWatcher so a subclass writes only afterTextChanged. The two other callbacks are
 * empty, so an edit reaches the subclass once, after the text has changed.
 */
package flipboard.gui;

import android.text.TextWatcher;

/**
 * TextWatcher for callers that only react to the text after it has changed: the before and
 * during callbacks are ignored, and subclasses implement afterTextChanged.
 */
public abstract class SimpleTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Only the text after the change matters to subclasses.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only the text after the change matters to subclasses.
    }
}
