/*
 * Stores gate keepers per app id in nested concurrent maps.
 */
package gatekeeper

import java.util.concurrent.ConcurrentHashMap

class GateKeeperRegistry {
    private val gateKeepersByApp: ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>> = ConcurrentHashMap()

    /**
     * Returns null for an app id that was never set, and a snapshot list otherwise.
     */
    fun getGateKeepers(appId: String): List<GateKeeper>? = gateKeepersByApp[appId]?.values?.toList()

    fun setGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        val newGatekeeperMap = ConcurrentHashMap<String, GateKeeper>()
        // If a name appears twice, the later entry replaces the earlier one, and the finished map
        // is then swapped in whole.
        gateKeeperList.forEach { newGatekeeperMap[it.name] = it }
        gateKeepersByApp[appId] = newGatekeeperMap
    }
}
