/*
 * One named on/off flag, stored per app by GateKeeperRegistry.
 */
package gatekeeper

data class GateKeeper(
    val name: String,
    val value: Boolean
)
