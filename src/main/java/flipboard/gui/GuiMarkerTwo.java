/*
 * Empty final class with no fields, methods or behavior.
 */
package flipboard.gui;

public final class GuiMarkerTwo {
}
