/*
 * Sealed base: only subclasses in this module and package may extend it.
 */
package app.ads2

sealed class HiddenConstructorBase
