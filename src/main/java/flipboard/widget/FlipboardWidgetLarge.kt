package flipboard.widget

/**
 * The widget offered at its large default size in the launcher's picker. The layout follows the
 * size that the widget gets once placed.
 */
class FlipboardWidgetLarge : FlipboardWidgetProvider()
