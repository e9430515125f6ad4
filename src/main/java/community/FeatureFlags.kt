/*
 * Declares a shared log named follow_discovery_topic, obtained from FlipLog.
 */
package community

import flipboard.util.FlipLog

val followDiscoveryTopicFlag = FlipLog.getOrCreateLog("follow_discovery_topic")
