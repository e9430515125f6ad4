/*
 * Wraps a single keyword string in a HiddenConstructorBase subclass.
 */
package app.ads2

class KeywordHolder(val keyword : String) : HiddenConstructorBase()
