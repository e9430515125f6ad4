package flipboard.json;

/**
 * Constants to be used with JSON.
 */
public final class JsonConstants {

    /**
     * Private constructor so the holder class can never be instantiated.
     */
    private JsonConstants() {
        // non instantiable
    }
}
