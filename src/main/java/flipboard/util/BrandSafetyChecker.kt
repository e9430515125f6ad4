/*
 * Decides whether a feed item may appear next to a given ad by testing the item's text against a
 * per-language regex and its source against blocked domain suffixes. Results are cached per item
 * id and ad in a map that is read and written under the object's lock. `isBrandSafe` checks the
 * cache, then locks on the item and checks again before computing. Callers reach it directly,
 * through the neighbouring-group helpers, or through `checkItemsBrandSafe`, which turns an unsafe
 * item into a `Completable` error.
 */
package flipboard.util

import android.os.SystemClock
import app.ads2.HiddenConstructorBase
import app.ads2.IAmFree
import app.ads2.KeywordHolder
import app.math.applyDefaults
import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import java.util.regex.Pattern

object BrandSafetyChecker {

    private val logger = FlipLog.getOrCreateLog("brand safety")
    /**
     * Item id maps to a per-ad map of results, so the same item may hold different answers for
     * different ads.
     */
    private val resultCache = HashMap<String, Map<Ad, Boolean>>()

    @Synchronized
    private fun cacheResult(itemId: String, ad: Ad, result: Boolean) {
        // Builds a new map with the pair added and stores it; a repeated ad replaces its earlier
        // result.
        resultCache[itemId] = resultCache[itemId].orEmpty() + (ad to result)
    }

    private fun isItemBrandSafe(item: FeedItem, keys: BrandSafetyKeys): Boolean {

        val start = SystemClock.elapsedRealtime()

        // Uses the first comma-separated code, so "de,en" selects "de"; a null language uses "en".
        val locale = item.language?.split(",")?.firstOrNull() ?: "en"
        val pattern = keys.getRegexForLanguage(locale)
        for (text in collectTextToCheck(item)) {
            // Without a pattern for the locale, every text passes and only the domain check can
            // reject the item.
            val result = pattern?.let { findUnsafeKeyword(text, pattern) } ?: IAmFree()
            if (result is KeywordHolder) {
                logger.d { "Brand unsafe keyword:  \"${result.keyword}\" in item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"" }
                logger.d { "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - start} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"" }
                return false
            }
        }

        // Case-insensitive suffix match against both source domain and URL; the first hit returns
        // false.
        for (domain in keys.domains) {
            listOfNotNull(item.sourceDomain, item.sourceURL).forEach {
                if (it.endsWith(domain, ignoreCase = true)) {
                    logger.d { "Brand unsafe domain: $domain in item ${item.title}" }
                    logger.d { "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - start} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"" }
                    return false
                }
            }
        }

        logger.d { "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - start} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"" }

        return true

    }

    @Synchronized
    private fun getCachedResult(itemId: String, ad: Ad): Boolean? {
        return resultCache[itemId]?.get(ad)
    }

    /**
     * Related-topic titles and titles of profile section links are kept at full length; only the
     * item's own fields are cut.
     */
    private fun collectTextToCheck(item: FeedItem): List<String> {
        val profiles = item.relatedTopics.mapNotNull { it.title } +
                item.sectionLinks
                        ?.filter {
                            it.feedType == "profile"
                        }
                        .orEmpty()
                        .mapNotNull { it.title }
        // Limit the text to check to 300 chars.
        return profiles + listOfNotNull(item.title, item.plainText, item.strippedExcerptText, item.sourceURL, item.authorDisplayName, item.captionText)
                .map {
                    // Keeps at most the first 300 characters of each field.
                    it.take(300)
                }

    }

    /**
     * Only the first match is reported. `KeywordHolder` carries the matched text, and `IAmFree`
     * means none was found.
     */
    private fun findUnsafeKeyword(textToCheck: String, pattern: Pattern): HiddenConstructorBase {
        val matcher = pattern.matcher(textToCheck)
        if (matcher.find()) {
            val keyword = matcher.group()
            return KeywordHolder(keyword)
        }
        return IAmFree()
    }

    fun isBrandSafe(item: FeedItem, ad: Ad, keys: BrandSafetyKeys): Boolean {
        // An item without an id is treated as unsafe and never cached.
        val itemId = item.id ?: return false
        // The lock on the item lets only one thread compute a given item's result at a time.
        return getCachedResult(itemId, ad) ?: synchronized(item) {
            // check cache again as we might queue up behind a checker for the same item
            getCachedResult(itemId, ad) ?: isItemBrandSafe(item, keys).also { cacheResult(itemId, ad, it) }
        }
    }

    /**
     * Each item gets its own stream. The merged `Completable` completes when all checks pass and
     * fails as soon as any check throws.
     */
    fun checkItemsBrandSafe(items: List<FeedItem>, ad: Ad, keys: BrandSafetyKeys): Completable {
        return items.map {
            Observable.just(it)
                    .applyDefaults()
                    .doOnNext(BrandSafetyAction(ad, keys))
                    .ignoreElements()
        }
                .let {
                    Completable.merge(it)
                }
    }

    fun isSafeAfterPrecedingAd(
            item: FeedItem,
            precedingGroup: Group?
    ): Boolean {
        if (precedingGroup == null) {
            return true
        }

        // Only the first item carrying an ad in the preceding group is used.
        val precedingAd = precedingGroup.items.firstOrNull {
            it.flintAd != null
        } ?: return true

        // No ad or no keys on the preceding ad holder counts as safe.
        return precedingAd.flintAd?.let {
            precedingAd.adHolder?.brandSafetyKeys?.let { keywordInfo ->
                isBrandSafe(
                        item,
                        it,
                        keywordInfo
                )
            }
        } ?: true
    }

    private class BrandSafetyAction(private val ad: Ad, private val keys: BrandSafetyKeys) : Consumer<FeedItem> {

        override fun accept(item: FeedItem) {
            checkItem(item)
        }

        private fun checkItem(item: FeedItem) {
            // Throwing inside `doOnNext` turns an unsafe item into an error of that item's stream.
            if (!isBrandSafe(
                        item,
                        ad,
                        keys
                )) throw IllegalArgumentException("Blacklisted string has been found")
        }
    }

    /**
     * The ad sits on `item` here, and every item of the preceding group is checked against it. An
     * empty group passes, because `all` is true on no elements.
     */
    fun isGroupBrandSafe(item: FeedItem, precedingGroup: Group?): Boolean {
        if (precedingGroup == null) {
            return true
        }
        val flintAd = item.flintAd ?: return true
        val brandSafetyKeys = item.adHolder?.brandSafetyKeys ?: return true
        return precedingGroup.items.all {
            isBrandSafe(it, flintAd, brandSafetyKeys)
        }
    }

}
