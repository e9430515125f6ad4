/*
 * Holds a fixed set of configuration values on a JsonObject2 subclass and hands them out through
 * several kinds of read-only accessors. Each stored property starts from the default written
 * beside it. The capitalised properties own the values: public ones are read directly, @JvmField
 * ones appear to Java as plain fields, and private ones are reached through explicit get…
 * functions or lower-camel-case properties. A second block of lower-camel-case properties mirrors
 * many of the same values, with @JvmName moving their getters off JVM names already taken. Nothing
 * in the class writes a property after construction, so reads need no particular order. The
 * companion links one config key name to a preference key constant.
 */
package flipboard.model

import androidx.annotation.Keep
import flipboard.json.JsonObject2
import java.util.concurrent.TimeUnit

/**
 * Several fields are var with a private or absent setter, yet no code in this class assigns them,
 * so within the shown code they keep their initial values.
 */
class ConfigSetting : JsonObject2() {

    val AppRatingBriefingURL = "market://details?id=com.example.briefing"

    /**
     * Starts null. getAppRatingURL() and appRatingURL both return it unchanged, so callers must
     * handle null themselves.
     */
    private var AppRatingURL: String? = null
    val AppDownloadUrlForShareMagazine: String = "https://share.example/JV3P8v"
    val AppDownloadUrlForSharePackage: String = "https://share.example/m4vBFA"
    val AppDownloadUrlForShareItem: String = "https://share.example/q2c-.t"
    /**
     * Fixed at true and private; invalidateSessionWhenUserLogsOut is its only reader.
     */
    private val InvalidateSessionWhenUserLogsOut: Boolean = true
    private var PrerollVideoMinAppVersion: String? = null
    /**
     * There are two separate counts: 10 for the first feed fetch and 20 for each load-more fetch.
     */
    val FeedFetchInitialItemCount: Int = 10
    val FeedFetchLoadMoreItemCount: Int = 20
    private var PushNotificationSettingsDefaults: Map<String, Any>? = null
    private var PushNotificationSettingsGrouped: PushNotificationSettingInfo? = null
    private var PushNotificationSettings: List<String>? = null
    val MaxFavoritesCount: Int = 10
    val MaxSavedItemCount: Int = 30
    /**
     * This is 18 hours in seconds, 18 × 3600 = 64800. ItemStateRestoreMaximumAgeIntervalMillis is
     * kept in milliseconds instead, so do not mix the two units.
     */
    private val MaxStateRestoreAgeSeconds: Long = TimeUnit.HOURS.toSeconds(18)
    private val TermsOfUseURLString: String = ""
    private val PrivacyPolicyURLString: String = ""
    private val PrivacyPolicyUpdatedTimestamp: Long = 1672531200L
    private val CopyrightUrl: String = "https://about.app.example/copyright/?fromApp=true"
    private val TrademarkUrl: String = "https://about.app.example/trademark/?fromApp=true"
    val AccountHelpURLString: String = "https://accounts.app.example/accounts/help"
    val PasswordMinLength = 8
    val confirmEmailPromptDelayDays = 7
    val ImageMaxFullBleedRatioDifference: Float = 0.5f
    /**
     * Both lists hold the same two domains but are separate list instances, so changing one leaves
     * the other as it is.
     */
    val ImageAttributionDomainBlacklist = listOf("share.example", "app.example")
    val MuteImmuneDomainList: List<String> = listOf("share.example", "app.example")
    /**
     * Four groups in declaration order. Each entry sets only remoteId or only topicGroupId by
     * name, so the other constructor parameters must have defaults.
     */
    val FlipboardTvHomeContentsNoSub = listOf(
        FlipboardTvContentGroup(remoteId = "thanks/editorsPicks"),
        FlipboardTvContentGroup(remoteId = "thanks/trending"),
        FlipboardTvContentGroup(topicGroupId = ""),
        FlipboardTvContentGroup(topicGroupId = "Publishers")
    )
    val FlipboardTvLocalRemoteId = "thanks/local"
    val FlipboardTVMaxItemsToShow: Int = 7
    /**
     * Starts null. getWebViewRefererString() turns that null into an empty string rather than
     * passing it on.
     */
    private var WebViewRefererString: String? = null
    /**
     * One comma-separated string of five permission names. Its get function returns it whole, so
     * any splitting is left to the caller.
     */
    private val FacebookSingleSignOnReadPermissions: String = "public_profile,email,user_friends,user_photos,user_likes"

    private var EnableSamsungSso: Boolean = false

    val PhotoSaveDomainBlacklist: List<String> = listOf("www.500px.com")

    val UsageV2Host: String = "https://ue.app.example/usage"
    val BetaUsageV2Host: String = "https://ue-test.app.example/usage"
    /**
     * These three intervals start at zero, UsageSessionRefreshInterval as 0.0f via 0.toFloat().
     * Their getters return that zero unchanged.
     */
    private var PingIntervalSeconds: Long = 0
    private var UsageSessionRefreshInterval: Float = 0.toFloat()
    val NotificationFetchLimitOverride: Int = 50
    private var MagazineFetchInterval: Long = 0
    /**
     * Ten minutes and two hours converted with TimeUnit, giving 600 and 7200 seconds in the same
     * unit.
     */
    val DaydreamFeedFetchInterval = TimeUnit.MINUTES.toSeconds(10)
    val DaydreamFeedFetchIntervalMax = TimeUnit.HOURS.toSeconds(2)
    /**
     * Starts null, and getPins() returns it as is.
     */
    private var Pins: List<PinWrapper>? = null
    private var LogUpdateFeedFailuresCausedByNetworkErrors: Boolean = false
    @Keep
    val EnableBranchSdkMinAppVersion: String = "4.3.20"
    private val EnableMeldeTorFeatures: Boolean = true
    val PushNotificationPermissionDialogCooldownMillis = 2419200000L // 28 days in millis
    val PauseNetworkAfterBackgroundedDelay: Long = 60
    val PauseNetworkAfterBackgroundedDelayWifi: Long = 60
    val HappyUserMinimumDaysSinceLastCrash = 7
    val HappyUserMinimumDetailViewsSinceLastCrash = 4
    val HappyUserHasOwnLocale = true
    val ActiveUserMinimumAppUsesPeriod = 7
    val ActiveUserMinimumAppUsesLastPeriod = 7
    /**
     * This is 86400 seconds before the first run and 345600 between repeats.
     * FirstRunNotificationMaxTimes is 3.
     */
    val FirstRunNotificationInitialDelay = TimeUnit.DAYS.toSeconds(1)
    val FirstRunNotificationRepeatDelay = TimeUnit.DAYS.toSeconds(4)
    val FirstRunNotificationMaxTimes = 3

    private var MinLaunchesToDisplayRateMe: Int = 0

    private var MinTimeToDisplayRateMe: Long = 0

    private var MinTimeToDisplayRateMeAfterRateLater: Long = 0

    val MaxNumberEmailsPerLookupRequest = 100
    /**
     * The three topic lists start null and are exposed through plain lower-camel-case properties.
     * No rename is needed because the fields are private.
     */
    private var TopicLocales: List<String>? = null
    private var TopicCountryCodes: List<String>? = null
    private var TopicLanguageCodes: List<String>? = null
    /**
     * Public getter, private setter: anyone can read it, but only this class can assign it, and it
     * never does.
     */
    var DisableSelmeMexUnifiedId: Boolean = false
        private set
    var EnableBriefingAds: Boolean = false
        private set
    val DefaultMagazineImageURLString: String = "https://cdn.app.example/assets/invite-contributor/empty-page-background.jpg"
    val AllowUsingPreloadedArticleContent: Boolean = true
    val allowSharingImageData = true
    val MaxTimesToDisplayRateMe = 2
    private val EnableWebViewJavascript = true
    /**
     * This is 10 seconds as milliseconds, 10000. WebViewClearCacheProgressLimit next to it is a
     * plain count, not a time.
     */
    private val WebViewClearCacheTimeout = TimeUnit.SECONDS.toMillis(10)
    val WebViewClearCacheProgressLimit = 5
    /**
     * Starts null. getWebViewAppIntentBlacklist() returns the nullable list without substituting
     * an empty one.
     */
    private var WebViewAppIntentBlacklist: List<String>? = null
    val BriefingTopicCardRowLimit = 3
    val InstallFlipboardShortcutFromBriefing = true
    val EnableFlipboardIconInAppDrawerFromBriefing = true
    private var EnablePersonalizeForYou: Boolean = false
    /**
     * 30 minutes as seconds, 1800.
     */
    val BriefingAutoRefreshTimeoutSeconds = TimeUnit.MINUTES.toSeconds(30)
    /** The amount of time to wait before a topic that the user has dismissed is accessible again  */
    val BriefingHideTopicCardAfterDismissTimeoutSeconds = TimeUnit.DAYS.toSeconds(7)

    val BriefingAdsLimit = 4

    val BriefingMraidAdsTimeoutSeconds: Long = 5

    val DfpMraidAdsTimeoutSeconds: Long = 5

    /**
     * Also 1800 seconds, the same conversion as BriefingAutoRefreshTimeoutSeconds but a separate
     * field.
     */
    val ShowPersistentVideoTimeoutSeconds: Long = TimeUnit.MINUTES.toSeconds(30)

    @JvmField val DFPMinAppVersionBanner: Map<String, String> = emptyMap()

    @JvmField val DFPMinAppVersionBannerBriefing: Map<String, String> = emptyMap()

    @JvmField var DFPMinAppVersionLegacyVideoCustomTemplate: String? = null

    @JvmField var DFPMinAppVersionLegacyVideoCustomTemplateBriefing: String? = null

    @JvmField var DFPMinAppVersionNativeCustomTemplate: String? = null

    @JvmField var DFPMinAppVersionNativeBriefing: String? = null

    @JvmField var DFPMinAppVersionNativeCustomTemplateBriefing: String? = null

    @JvmField var DFPMinAppVersionNative: String? = null

    @JvmField var DFPMinAppVersionFSACustomTemplate: String? = null

    @JvmField val DFPMinAppVersionPromotedContentCustomTemplate: String = "4.3.27"

    @JvmField val DFPMinAppVersionPromotedStoryboardCustomTemplate: String = "4.2.55"

    @JvmField var DFPMinAppVersionPromotedCollectionCustomTemplate: String? = null

    /**
     * Private and nullable. It has both getAdBrandSafetyMinAppVersion() and the renamed
     * adBrandSafetyMinAppVersion property as readers.
     */
    private var AdBrandSafetyMinAppVersion: String? = null

    val EnableBriefingDfpPersistentVideoAds: Boolean = true

    val AdInsertionRange: Int = 3

    val AdInsertionRangeNGL: Int = 3

    /**
     * AdPacing is private and read via getAdPacing(), while AdPacingNGL is public. Both start
     * empty, so get() with any key returns null.
     */
    private val AdPacing: Map<String, List<Int>> = emptyMap()

    val AdPacingNGL: Map<String, List<Int>> = emptyMap()

    val AdPrep: Int = -1

    val AdPrepNGL: Int = -1

    /**
     * The map has only an "en" key, whose list holds 26 words. get() with any other language code
     * returns null.
     */
    val AdBrandSafetyUselessWords: Map<String, List<String>> = mapOf("en" to listOf("a", "the", "of", "at", "on", "is", "for", "so", "as", "not", "with", "will", "off", "about", "its", "by", "like",
        "this", "these", "most", "few", "why", "when", "how", "who", "what"))

    /** Feed items next to an ad slot whose brand-safety keys go with the ad request. */
    var AdBrandSafetyNumItems: Int = 3
    /**
     * These five flags follow one pattern: false by default, public getter, private setter. Unlike
     * AdBrandSafetyNumItems above them, they cannot be reassigned from outside the class.
     */
    var UseBrandSafetyWithFullscreenBannerAds: Boolean = false
        private set

    var UseBrandSafetyWith360x470BannerAds: Boolean = false
        private set

    var UseBrandSafetyWith300x600BannerAds: Boolean = false
        private set

    var UseBrandSafetyWith300x250BannerAds: Boolean = false
        private set

    var UseBrandSafetyWithNativeSystemTemplateAds: Boolean = false
        private set

    val GAMOnlyUnitIdPrefixes: List<String> = listOf("/NETWORK_CODE/app/editorial/magazine-takeover")

    private val AdProductOverrides: Map<String, String> = mapOf()

    private val AdEngineeringOverrides: Map<String, String> = mapOf()

    val NGLFeedConfigs: List<NglFeedConfig> = emptyList()

    val AdPlacementUsageEventPercentToLog: Int = 20

    val PrerollVideoAdTag: String = "https://pubads.g.doubleclick.net/gampad/ads?iu=/NETWORK_CODE/app/tv&description_url=[placeholder]&tfcd=0&npa=0&sz=640x480&gdfp_req=1&output=vast&unviewed_position_start=1&env=vp&impl=s&correlator="

    val PrerollVideoAdPacingPercentToCallAd = 30

    val PrerollVideoAdPacingMinSecondsBetweenAds: Long = 15

    val PrerollVideoAdMinContentDuration = 30

    val DetailAdPacing = 2

    val DetailAdRefreshInterval: Long = 15

    /**
     * Nullable and private. getDetailAdRefreshMinAppVersion() and detailAdRefreshMinAppVersion
     * both return it.
     */
    private var DetailAdRefreshMinAppVersion: String? = null

    val DisableConsentCCPA = true

    val DisableConsentGDPR = true

    val PlayerAutoPlayCountDownSeconds: Long = 7

    var ReaderEduEnabled: Boolean = false
        private set

    var ReaderEnabled: Boolean = false
        private set

    /**
     * A Long with a private setter that starts at 0 and is read through the renamed
     * refetchSectionsAndConfigJSONBackgroundDuration.
     */
    var RefetchSectionsAndConfigJSONBackgroundDuration: Long = 0
        private set

    val ReaderLocaleBlacklist: List<String> = emptyList()

    val AllowedVideoFileExtensions: List<String> = listOf(".mp4", ".m3u8", ".mov")

    val AllowedVideoMimeTypes: List<String> = listOf("video/mp4", "application/x-mpegurl")

    /**
     * Private and false. Only getDisableLocationMonitoring() reads it.
     */
    private var DisableLocationMonitoring: Boolean = false

    /**
     * 15 minutes as milliseconds, 900000.
     */
    val LocationIntervalMs = TimeUnit.MINUTES.toMillis(15)

    val LocationAvailableLocales: List<String> = listOf("en_US", "en_CA")

    /**
     * These three private flags start false. Each has one reader further down: enableStorySearch,
     * getDisableUserCommsApi() plus disableUserCommsApi, and
     * getDisableWhitespaceTapsInDFPNativeAds().
     */
    private var EnableStorySearch: Boolean = false

    private var DisableUserCommsApi: Boolean = false

    private var DisableWhitespaceTapsInDFPNativeAds: Boolean = false

    /**
     * Same public-get, private-set pattern as the brand-safety flags, here with one field for the
     * main placement and one for the briefing placement.
     */
    var DisableAmazonTAM: Boolean = false
        private set

    var DisableAmazonTAMBriefing: Boolean = false
        private set

    /**
     * A private val fixed at true, read only through getDisableRenderRateFlipBeforeFirstAd().
     */
    private val DisableRenderRateFlipBeforeFirstAd: Boolean = true

    /**
     * A list of six string ids, exposed directly and again through debugUsers.
     */
    val DebugUsers: List<String> = listOf(
        "1000000001",
        "1000000002",
        "1000000003",
        "1000000004",
        "1000000005",
        "1000000006"
    )

    /**
     * The two report flags start false. The button flag has two readers,
     * getDisableAdReportButton() and disableAdReportButton.
     */
    private var DisableAdReportButton: Boolean = false

    private var DisableAdReportAttachmentUpload: Boolean = false

    val UndoScrollToTopThreshold = 10

    val HistoryMaxItemCount = 400

    val CommunityGuidelinesURLString =
        "https://about.app.example/community-guidelines/"

    val DomainsToAllowAutoPlayInWebView: List<String> = listOf("foxsports.com.au")

    /**
     * 12 hours as milliseconds, 43200000. This is a different unit from MaxStateRestoreAgeSeconds.
     */
    val ItemStateRestoreMaximumAgeIntervalMillis = TimeUnit.HOURS.toMillis(12)

    val ForceNglForTopicSpaces = true

    /**
     * 3810000000 is above Int.MAX_VALUE (2147483647), so this value must stay a Long.
     */
    val NoDynamicHomeMinimumUidV2: Long = 3810000000L

    val UseGsonJsonReader: Boolean = true

    val ForYouSearchTopicDisplayCount: Int = 25

    val ForYouSearchMagazineDisplayCount: Int = 18

    val ForYouRecommendedTopicDisplayCount: Int = 25

    val ForYouRecommendedMagazineDisplayCount: Int = 18

    val EnableResetUserInterceptor: Boolean = true

    val EnableWebViewReloadCache: Boolean = true

    val EnableVenetiaNotes: Boolean = true

    val EnableVenetiaMagazineAdvancement: Boolean = true

    /**
     * Each get… function below returns its field directly. Where a lower-camel-case property also
     * reads the same field, that property is renamed on the JVM so both can coexist.
     */
    fun getTermsOfUseURLString(): String {
        return TermsOfUseURLString
    }

    fun getPrivacyPolicyURLString(): String {
        return PrivacyPolicyURLString
    }

    fun getPrivacyPolicyUpdatedTimestamp(): Long {
        return PrivacyPolicyUpdatedTimestamp
    }

    fun getCopyrightUrl(): String {
        return CopyrightUrl
    }

    fun getTrademarkUrl(): String {
        return TrademarkUrl
    }

    val pushNotificationSettingsDefaults: Map<String, Any>?
        get() = PushNotificationSettingsDefaults

    val pushNotificationSettingsGrouped: PushNotificationSettingInfo?
        get() = PushNotificationSettingsGrouped

    val pushNotificationSettings: List<String>?
        get() = PushNotificationSettings

    fun getDFPMinAppVersionBanner(): Map<String, String> {
        return DFPMinAppVersionBanner
    }

    fun getDFPMinAppVersionBannerBriefing(): Map<String, String> {
        return DFPMinAppVersionBannerBriefing
    }

    fun getDFPMinAppVersionLegacyVideoCustomTemplate(): String? {
        return DFPMinAppVersionLegacyVideoCustomTemplate
    }

    fun getDFPMinAppVersionLegacyVideoCustomTemplateBriefing(): String? {
        return DFPMinAppVersionLegacyVideoCustomTemplateBriefing
    }

    fun getDFPMinAppVersionNativeCustomTemplate(): String? {
        return DFPMinAppVersionNativeCustomTemplate
    }

    fun getDFPMinAppVersionNativeBriefing(): String? {
        return DFPMinAppVersionNativeBriefing
    }

    fun getDFPMinAppVersionNativeCustomTemplateBriefing(): String? {
        return DFPMinAppVersionNativeCustomTemplateBriefing
    }

    fun getDFPMinAppVersionNative(): String? {
        return DFPMinAppVersionNative
    }

    fun getDFPMinAppVersionFSACustomTemplate(): String? {
        return DFPMinAppVersionFSACustomTemplate
    }

    fun getDFPMinAppVersionPromotedContentCustomTemplate(): String {
        return DFPMinAppVersionPromotedContentCustomTemplate
    }

    fun getDFPMinAppVersionPromotedStoryboardCustomTemplate(): String {
        return DFPMinAppVersionPromotedStoryboardCustomTemplate
    }

    fun getDFPMinAppVersionPromotedCollectionCustomTemplate(): String? {
        return DFPMinAppVersionPromotedCollectionCustomTemplate
    }

    fun getAdBrandSafetyMinAppVersion(): String? {
        return AdBrandSafetyMinAppVersion
    }

    /**
     * Exposes the private flag under a lower-camel-case name. No explicit get function exists for
     * it, so there is no clash to rename around.
     */
    val invalidateSessionWhenUserLogsOut: Boolean
        get() = InvalidateSessionWhenUserLogsOut

    fun getPrerollVideoMinAppVersion(): String? {
        return PrerollVideoMinAppVersion
    }

    fun getPingIntervalSeconds(): Long {
        return PingIntervalSeconds
    }

    fun getUsageSessionRefreshInterval(): Float {
        return UsageSessionRefreshInterval
    }

    fun getMagazineFetchInterval(): Long {
        return MagazineFetchInterval
    }

    fun getFacebookSingleSignOnReadPermissions(): String {
        return FacebookSingleSignOnReadPermissions
    }

    val enableSamsungSso: Boolean
        get() = EnableSamsungSso

    fun getAppRatingURL(): String? {
        return AppRatingURL
    }

    fun getMinLaunchesToDisplayRateMe(): Int {
        return MinLaunchesToDisplayRateMe
    }

    fun getMinTimeToDisplayRateMe(): Long {
        return MinTimeToDisplayRateMe
    }

    fun getMinTimeToDisplayRateMeAfterRateLater(): Long {
        return MinTimeToDisplayRateMeAfterRateLater
    }

    /**
     * Replaces each "%@" placeholder with "%s" so the result works with String.format-style
     * formatting; for example, "app %@" becomes "app %s". A null field yields an empty string, so
     * callers never receive null.
     */
    fun getWebViewRefererString(): String {
        return WebViewRefererString?.replace("%@", "%s") ?: ""
    }

    fun getPins(): List<PinWrapper>? {
        return Pins
    }

    fun getLogUpdateFeedFailuresCausedByNetworkErrors(): Boolean {
        return LogUpdateFeedFailuresCausedByNetworkErrors
    }

    val topicLocales: List<String>?
        get() = TopicLocales

    val topicCountryCodes: List<String>?
        get() = TopicCountryCodes

    val topicLanguageCodes: List<String>?
        get() = TopicLanguageCodes

    /**
     * Returns seconds. maxStateRestoreAgeSeconds further down returns the same value under another
     * JVM name.
     */
    fun getMaxStateRestoreAgeSeconds(): Long {
        return MaxStateRestoreAgeSeconds
    }

    val enableMeldeTorFeatures: Boolean
        get() = EnableMeldeTorFeatures

    val enableWebViewJavascript: Boolean
        get() = EnableWebViewJavascript

    fun getWebViewClearCacheTimeout(): Long {
        return WebViewClearCacheTimeout
    }

    fun getWebViewAppIntentBlacklist(): List<String>? {
        return WebViewAppIntentBlacklist
    }

    val enablePersonalizeForYou: Boolean
        get() = EnablePersonalizeForYou

    fun getAdPacing(): Map<String, List<Int>> {
        return AdPacing
    }

    fun getAdProductOverrides(): Map<String, String> {
        return AdProductOverrides
    }

    fun getAdEngineeringOverrides(): Map<String, String> {
        return AdEngineeringOverrides
    }

    fun getDisableLocationMonitoring(): Boolean {
        return DisableLocationMonitoring
    }

    val enableStorySearch: Boolean
        get() = EnableStorySearch

    fun getDisableUserCommsApi(): Boolean {
        return DisableUserCommsApi
    }

    fun getDisableWhitespaceTapsInDFPNativeAds(): Boolean {
        return DisableWhitespaceTapsInDFPNativeAds
    }

    fun getDetailAdRefreshMinAppVersion(): String? {
        return DetailAdRefreshMinAppVersion
    }

    fun getDisableRenderRateFlipBeforeFirstAd(): Boolean {
        return DisableRenderRateFlipBeforeFirstAd
    }

    fun getDisableAdReportButton(): Boolean {
        return DisableAdReportButton
    }

    /**
     * Has no matching get… function, so this plain property is its only reader.
     */
    val disableAdReportAttachmentUpload: Boolean
        get() = DisableAdReportAttachmentUpload

    /*
     * The values above under the names Kotlin callers read them by (config.json keeps the
     * capitalised keys).
     */
    val accountHelpURLString
        @JvmName("accountHelpURLStringValue")
        get() = AccountHelpURLString

    val adBrandSafetyMinAppVersion
        /**
         * Here the clash is with the explicit getAdBrandSafetyMinAppVersion() function, because
         * the private field itself has no getter.
         */
        @JvmName("adBrandSafetyMinAppVersionValue")
        get() = AdBrandSafetyMinAppVersion

    val adInsertionRange
        @JvmName("adInsertionRangeValue")
        get() = AdInsertionRange

    val adInsertionRangeNGL
        @JvmName("adInsertionRangeNGLValue")
        get() = AdInsertionRangeNGL

    val adPrep
        @JvmName("adPrepValue")
        get() = AdPrep

    val adPrepNGL
        @JvmName("adPrepNGLValue")
        get() = AdPrepNGL

    val allowedVideoFileExtensions
        @JvmName("allowedVideoFileExtensionsValue")
        get() = AllowedVideoFileExtensions

    val allowedVideoMimeTypes
        @JvmName("allowedVideoMimeTypesValue")
        get() = AllowedVideoMimeTypes

    val debugUsers
        @JvmName("debugUsersValue")
        get() = DebugUsers

    val defaultMagazineImageURLString
        @JvmName("defaultMagazineImageURLStringValue")
        get() = DefaultMagazineImageURLString

    val detailAdPacing
        @JvmName("detailAdPacingValue")
        get() = DetailAdPacing

    val detailAdRefreshInterval
        @JvmName("detailAdRefreshIntervalValue")
        get() = DetailAdRefreshInterval

    val detailAdRefreshMinAppVersion
        /**
         * This one also clashes with an explicit function, getDetailAdRefreshMinAppVersion(), and
         * not with the private field.
         */
        @JvmName("detailAdRefreshMinAppVersionValue")
        get() = DetailAdRefreshMinAppVersion

    val dfpMraidAdsTimeoutSeconds
        @JvmName("dfpMraidAdsTimeoutSecondsValue")
        get() = DfpMraidAdsTimeoutSeconds

    val disableAdReportButton
        /**
         * Returns the same value as getDisableAdReportButton(). The rename avoids a second
         * getDisableAdReportButton signature.
         */
        @JvmName("disableAdReportButtonValue")
        get() = DisableAdReportButton

    val disableConsentCCPA
        @JvmName("disableConsentCCPAValue")
        get() = DisableConsentCCPA

    val disableConsentGDPR
        @JvmName("disableConsentGDPRValue")
        get() = DisableConsentGDPR

    val disableSelmeMexUnifiedId
        /**
         * The capitalised var has a private setter but a public getter, and that getter is the
         * name this one is moved away from.
         */
        @JvmName("disableSelmeMexUnifiedIdValue")
        get() = DisableSelmeMexUnifiedId

    val disableUserCommsApi
        @JvmName("disableUserCommsApiValue")
        get() = DisableUserCommsApi

    val enableResetUserInterceptor
        @JvmName("enableResetUserInterceptorValue")
        get() = EnableResetUserInterceptor

    val enableVenetiaMagazineAdvancement
        @JvmName("enableVenetiaMagazineAdvancementValue")
        get() = EnableVenetiaMagazineAdvancement

    val enableVenetiaNotes
        @JvmName("enableVenetiaNotesValue")
        get() = EnableVenetiaNotes

    val forYouRecommendedMagazineDisplayCount
        @JvmName("forYouRecommendedMagazineDisplayCountValue")
        get() = ForYouRecommendedMagazineDisplayCount

    val forYouRecommendedTopicDisplayCount
        @JvmName("forYouRecommendedTopicDisplayCountValue")
        get() = ForYouRecommendedTopicDisplayCount

    val forYouSearchMagazineDisplayCount
        @JvmName("forYouSearchMagazineDisplayCountValue")
        get() = ForYouSearchMagazineDisplayCount

    val forYouSearchTopicDisplayCount
        @JvmName("forYouSearchTopicDisplayCountValue")
        get() = ForYouSearchTopicDisplayCount

    /**
     * These two functions return the same fields as the forYouSearch…DisplayCount properties
     * above. As get… functions they would take the getter names of the public capitalised vals, so
     * they become …Of on the JVM.
     */
    @JvmName("forYouSearchTopicDisplayCountOf")
    fun getForYouSearchTopicDisplayCount(): Int = ForYouSearchTopicDisplayCount

    @JvmName("forYouSearchMagazineDisplayCountOf")
    fun getForYouSearchMagazineDisplayCount(): Int = ForYouSearchMagazineDisplayCount

    val gamOnlyUnitIdPrefixes
        @JvmName("gamOnlyUnitIdPrefixesValue")
        get() = GAMOnlyUnitIdPrefixes

    val imageAttributionDomainBlacklist
        @JvmName("imageAttributionDomainBlacklistValue")
        get() = ImageAttributionDomainBlacklist

    val imageMaxFullBleedRatioDifference
        @JvmName("imageMaxFullBleedRatioDifferenceValue")
        get() = ImageMaxFullBleedRatioDifference

    val maxFavoritesCount
        @JvmName("maxFavoritesCountValue")
        get() = MaxFavoritesCount

    val maxSavedItemCount
        @JvmName("maxSavedItemCountValue")
        get() = MaxSavedItemCount

    /**
     * The same value as getMaxStateRestoreAgeSeconds(), still in seconds.
     */
    val maxStateRestoreAgeSeconds
        @JvmName("maxStateRestoreAgeSecondsValue")
        get() = MaxStateRestoreAgeSeconds

    val muteImmuneDomainList
        @JvmName("muteImmuneDomainListValue")
        get() = MuteImmuneDomainList

    val passwordMinLength
        @JvmName("passwordMinLengthValue")
        get() = PasswordMinLength

    val photoSaveDomainBlacklist
        @JvmName("photoSaveDomainBlacklistValue")
        get() = PhotoSaveDomainBlacklist

    val prerollVideoAdMinContentDuration
        @JvmName("prerollVideoAdMinContentDurationValue")
        get() = PrerollVideoAdMinContentDuration

    val prerollVideoAdPacingMinSecondsBetweenAds
        @JvmName("prerollVideoAdPacingMinSecondsBetweenAdsValue")
        get() = PrerollVideoAdPacingMinSecondsBetweenAds

    val prerollVideoAdPacingPercentToCallAd
        @JvmName("prerollVideoAdPacingPercentToCallAdValue")
        get() = PrerollVideoAdPacingPercentToCallAd

    val prerollVideoMinAppVersion
        @JvmName("prerollVideoMinAppVersionValue")
        get() = PrerollVideoMinAppVersion

    val privacyPolicyURLString
        @JvmName("privacyPolicyURLStringValue")
        get() = PrivacyPolicyURLString

    /**
     * The value is 2419200000 milliseconds, kept as a Long.
     */
    val pushNotificationPermissionDialogCooldownMillis
        @JvmName("pushNotificationPermissionDialogCooldownMillisValue")
        get() = PushNotificationPermissionDialogCooldownMillis

    val readerEduEnabled
        @JvmName("readerEduEnabledValue")
        get() = ReaderEduEnabled

    val readerEnabled
        @JvmName("readerEnabledValue")
        get() = ReaderEnabled

    val readerLocaleBlacklist
        @JvmName("readerLocaleBlacklistValue")
        get() = ReaderLocaleBlacklist

    val refetchSectionsAndConfigJSONBackgroundDuration
        @JvmName("refetchSectionsAndConfigJSONBackgroundDurationValue")
        get() = RefetchSectionsAndConfigJSONBackgroundDuration

    val termsOfUseURLString
        @JvmName("termsOfUseURLStringValue")
        get() = TermsOfUseURLString

    val undoScrollToTopThreshold
        @JvmName("undoScrollToTopThresholdValue")
        get() = UndoScrollToTopThreshold

    val activeUserMinimumAppUsesLastPeriod
        @JvmName("activeUserMinimumAppUsesLastPeriodValue")
        get() = ActiveUserMinimumAppUsesLastPeriod

    val activeUserMinimumAppUsesPeriod
        @JvmName("activeUserMinimumAppUsesPeriodValue")
        get() = ActiveUserMinimumAppUsesPeriod

    val adBrandSafetyUselessWords
        @JvmName("adBrandSafetyUselessWordsValue")
        get() = AdBrandSafetyUselessWords

    val appRatingURL
        /**
         * Nullable like its field. Unlike getWebViewRefererString(), no fallback value is
         * substituted here.
         */
        @JvmName("appRatingURLValue")
        get() = AppRatingURL

    val betaUsageV2Host
        @JvmName("betaUsageV2HostValue")
        get() = BetaUsageV2Host

    val happyUserHasOwnLocale
        @JvmName("happyUserHasOwnLocaleValue")
        get() = HappyUserHasOwnLocale

    val happyUserMinimumDaysSinceLastCrash
        @JvmName("happyUserMinimumDaysSinceLastCrashValue")
        get() = HappyUserMinimumDaysSinceLastCrash

    val happyUserMinimumDetailViewsSinceLastCrash
        @JvmName("happyUserMinimumDetailViewsSinceLastCrashValue")
        get() = HappyUserMinimumDetailViewsSinceLastCrash

    val minLaunchesToDisplayRateMe
        @JvmName("minLaunchesToDisplayRateMeValue")
        get() = MinLaunchesToDisplayRateMe

    val minTimeToDisplayRateMe
        @JvmName("minTimeToDisplayRateMeValue")
        get() = MinTimeToDisplayRateMe

    val minTimeToDisplayRateMeAfterRateLater
        @JvmName("minTimeToDisplayRateMeAfterRateLaterValue")
        get() = MinTimeToDisplayRateMeAfterRateLater

    val usageV2Host
        @JvmName("usageV2HostValue")
        get() = UsageV2Host

    val prerollVideoAdTag
        @JvmName("prerollVideoAdTagValue")
        get() = PrerollVideoAdTag

    val maxTimesToDisplayRateMe
        @JvmName("maxTimesToDisplayRateMeValue")
        get() = MaxTimesToDisplayRateMe

    companion object {
        /**
         * The key string matches the property name EnableBranchSdkMinAppVersion exactly, so
         * renaming that property without changing this key would make the two differ.
         */
        val stringConfigFlagsToSharedPrefMap: Map<String, String> = mapOf(
            "EnableBranchSdkMinAppVersion" to PREF_KEY_CONFIG_STRING_ENABLE_BRANCH_SDK_MIN_APP_VERSION
        )

        /**
         * A const val is a compile-time constant inlined where it is used, so the map above gets
         * this string even though the declaration comes after it.
         */
        const val PREF_KEY_CONFIG_STRING_ENABLE_BRANCH_SDK_MIN_APP_VERSION: String = "pref_key_config_string_enable_branch_sdk_min_app_version"
    }
}
