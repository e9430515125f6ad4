/*
 * Ad item marking a slot that shows no ad; it carries the pending ad and leaves decorations
 * unaffected.
 */
package app.feed.packages

import flipboard.service.AdManager

class NoAdItem(adHolder: AdManager.PendingAd): AdItem<AdManager.PendingAd>(
    SectionFeedAdapter.Companion.ViewType.AD_NO_AD,
    data = adHolder,
    isAuxiliaryItem = false,
    affectsDecorations = false
)
