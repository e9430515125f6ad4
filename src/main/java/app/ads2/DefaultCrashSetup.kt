/*
 * Subclass of the sealed HiddenConstructorBase that adds no members.
 */
package app.ads2

class DefaultCrashSetup : HiddenConstructorBase()
