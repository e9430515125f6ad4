/*
 * Maps ads and feed items to short labels for usage reporting. Each function runs an ordered when,
 * so the first condition that matches picks the label.
 */
package app.usage

import ads.reporting.isMraid300x250
import ads.reporting.isMraid300x600
import ads.reporting.isMraid360x470
import app.ads2.VideoSourceResolver
import app.customtabs.coreactions.CustomTabsCoreActions
import flipboard.gui.section.item.DiscoModStyle
import flipboard.model.Ad
import flipboard.model.FeedItem

fun Ad.adDisplayStyle(): String {
    return displayStyle()
}

fun FeedItem.detailViewDisplayStyle(): String {
    // Branches are tried top to bottom. A section reports its feed type, or "section" when that is
    // null. The webview labels apply only after every content check has failed.
    return when {
        isSection -> section?.feedType ?: "section"
        isImage -> "image"
        isVideo -> "video_${VideoSourceResolver.resolveSourceType(videoUrl, mimeType, service, h264URL).usageName}"
        // This when has no else, so a new DiscoModStyle value needs its own branch here before
        // this compiles.
        isDiscoMod -> when (discoModStyle) {
            DiscoModStyle.CAROUSEL -> "carousel"
            DiscoModStyle.GRID -> "grid"
        }
        CustomTabsCoreActions.isEnabled() -> "custom_tabs_webview_${CustomTabsCoreActions.getProviderName()}"
        isAMP -> "amp_webview"
        else -> "embedded_webview"
    }
}

private fun Ad.displayStyle(): String {
    // Fullscreen is checked before VAST and the MRAID sizes. With a null item, every item?.… ==
    // true test is false, so only the Ad's own checks can avoid "unknown".
    return when {
        isNoAd() -> "no_ad"
        isFullPage() || item?.isMraidFullBleed() == true || item?.isCinemaLoop == true -> "fullscreen"
        isVast() -> "vast"
        isDfpVideoAd() -> "native_video"
        isMraid300x250() -> "300x250"
        isMraid300x600() -> "300x600"
        isMraid360x470() -> "360x470"
        item?.refersTo?.isStoryboardSection == true -> "promoted_storyboard"
        item?.isNativeAd == true || item?.isNativeAdx == true -> "native_display"
        item?.isGroup == true -> "promoted_collection"
        item?.isPost == true || item?.isVideo == true -> "promoted_content"
        else -> "unknown"
    }
}
