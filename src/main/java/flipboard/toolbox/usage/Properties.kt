/*
 * Snapshots the UsageManager's current values into plain fields, once in the constructor and again
 * whenever init is called on a reused instance.
 */
package flipboard.toolbox.usage

/**
 * The context sent with every usage event: the app, the device, the user and the session at the
 * time the event was made, as the [UsageManager] reports them.
 */
class Properties(usageManager: UsageManager) {
    var time: Long = 0
    var utc_offset: Int = 0
    var app_version: String? = null
    var variant: String? = null
    var experiments: String? = null
    var content_guide_edition: String? = null
    var session_id: String? = null
    var from_briefing: Boolean? = null
    var app_mode: String? = null
    var userid: Long = 0
    var network: String? = null
    var network_operator: String? = null
    var activated_version: String? = null
    var udid: String? = null
    var referring_campaign: String? = null
    var dark_mode: Boolean = false

    /**
     * Runs init right away, so a new instance is never left with the zero and null defaults above.
     */
    init {
        init(usageManager)
    }

    /** Takes the manager's current values, replacing everything a pooled event held before. */
    fun init(usageManager: UsageManager) {
        // Wall-clock milliseconds taken at the moment init runs.
        time = System.currentTimeMillis()
        utc_offset = usageManager.utcOffsetMinutes
        app_version = usageManager.version
        variant = usageManager.variant
        experiments = usageManager.runningExperiments
        content_guide_edition = usageManager.contentGuideEdition
        session_id = usageManager.sessionId
        // Nullable, so a null from the manager is stored as is.
        from_briefing = usageManager.fromBriefing
        app_mode = usageManager.appMode
        userid = usageManager.userId
        network = usageManager.network
        network_operator = usageManager.networkOperatorName
        activated_version = usageManager.activatedVersion
        udid = usageManager.udid
        referring_campaign = usageManager.referringCampaign
        // Every field is assigned on each call, so no value from an earlier use survives.
        dark_mode = usageManager.isInDarkTheme
    }
}
