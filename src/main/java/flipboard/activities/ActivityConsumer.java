/*
 * One callback, so injection is requested without the caller knowing the component's concrete
 * type.
 */
package flipboard.activities;

/**
 * Implemented by the activity component to inject a FlipboardActivity that has no injecting base
 * of its own; called from InjectableAppCompatActivity.inject.
 */
public interface ActivityConsumer {
    void consume(FlipboardActivity activity);
}
