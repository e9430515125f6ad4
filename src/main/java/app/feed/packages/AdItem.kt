package app.feed.packages

import app.feed.packages.SectionFeedAdapter.Companion.ViewType

/** A row that shows an ad; [data] is what the ad view is built from. */
abstract class AdItem<T>(
    viewType: ViewType,
    val data: T,
    isAuxiliaryItem: Boolean = true,
    affectsDecorations: Boolean = true,
) : PackageItem(viewType, false, isAuxiliaryItem, affectsDecorations)
