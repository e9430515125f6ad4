/*
 * A final class with no fields or methods, so it carries no state.
 */
package app.settings;

public final class EmptyMarkerS {}
