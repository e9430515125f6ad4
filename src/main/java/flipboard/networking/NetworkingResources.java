/*
 * Empty final holder class whose private constructor keeps it from being instantiated from
 * outside.
 */
package flipboard.networking;

public final class NetworkingResources {
    private NetworkingResources() {
    }
}
