package app.ads2

/**
 * The text holds no unsafe keyword (the other outcome of a brand safety check is a
 * [KeywordHolder]).
 */
class IAmFree : HiddenConstructorBase()
