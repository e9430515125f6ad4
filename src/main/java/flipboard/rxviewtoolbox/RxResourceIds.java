package flipboard.rxviewtoolbox;

/**
 * Holder class with a private constructor, so it is never instantiated.
 */
public final class RxResourceIds {
    private RxResourceIds() {}
}
