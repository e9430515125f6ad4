/*
 * Empty final holder class whose private constructor keeps it from being instantiated from
 * outside.
 */
package flipboard.networking.flap;

public final class FlapNetworkingResources {
    private FlapNetworkingResources() {
    }
}
