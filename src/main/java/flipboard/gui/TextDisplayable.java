package flipboard.gui;

/**
 * Interface for objects that support text-related operations (text, visibility, and text color)
 */
public interface TextDisplayable {
    /**
     * Text operations shared by views that can show text.
     */
    void setText(CharSequence text);
    void setVisibility(int visibility);
    void setTextColor(int textColor);
}
