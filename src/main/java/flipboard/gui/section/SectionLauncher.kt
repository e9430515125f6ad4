/*
 * Starts a section's screen. The companion factories resolve a Section: several reuse the user's
 * section with the same remote id or create one and register it as pending, and some stamp
 * referring ad and section data on it. The launcher then builds an intent through buildIntent,
 * which sends sections of a configured service the user has no account for to the service login
 * screen instead, and every launch method passes that intent to startActivity.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.model.Ad
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.SearchResultItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import app.usage.UsageEvents

/**
 * Only the companion factories build launchers, so every launcher holds a section resolved by one
 * of them.
 */
class SectionLauncher private constructor(private val section: Section) {

    fun buildIntent(
        context: Context,
        navFrom: String,
        navFromSectionId: String? = null,
        navFromItemId: String? = null,
        itemIdToOpen: String? = null,
        closeOtherSections: Boolean = false,
        modifyIntent: ((Intent) -> Unit)? = null

    ): Intent {
        val sectionId = section.remoteId
        // Login gate: when the remote id names a configured service and the user has no account
        // for it, the login intent is returned carrying only service and navFrom; the other
        // navigation arguments and modifyIntent are not applied.
        if (FlipboardManager.instance.hasConfigService(sectionId) && !FlipboardManager.instance.user.hasAccount(sectionId)) {
            return Intent(context, ServiceLoginActivity::class.java).also {
                it.putExtra("service", sectionId)
                it.putExtra("extra_usage_login_opened_from", navFrom)
            }
        }
        val intent = SectionActivity.createIntent(context, sectionId, navFrom, navFromSectionId, navFromItemId, itemIdToOpen, closeOtherSections)
        // Marks the intent only when launched from a FlipboardActivity that was not itself
        // launched by one; other contexts leave the extra unset.
        if (context is FlipboardActivity && !context.launchedByFlipboardActivity) {
            intent.putExtra("launched_by_flipboard_activity", false)
        }
        // modifyIntent runs last, so its extras can overwrite any set above.
        modifyIntent?.invoke(intent)
        return intent
    }

    fun launchSection(context: Context, navFrom: String) {
        startSectionActivity(context, navFrom)
    }

    fun launchSectionFromItem(context: Context, navFrom: String, navFromSectionId: String?, navFromItemId: String?) {
        startSectionActivity(context, navFrom, navFromSectionId, navFromItemId)
    }

    /** Starts the section's activity from [navFrom]; [addExtras] puts extra values on its intent first. */
    fun open(context: Context, navFrom: String, addExtras: Intent.() -> Unit) {
        startSectionActivity(context, navFrom, modifyIntent = addExtras)
    }

    fun startSectionActivity(context: Context, navFrom: String, navFromSectionId: String? = null, navFromItemId: String? = null, itemIdToOpen: String? = null, closeOtherSections: Boolean = false, modifyIntent: ((Intent) -> Unit)? = null) {
        context.startActivity(buildIntent(context, navFrom, navFromSectionId, navFromItemId, itemIdToOpen, closeOtherSections, modifyIntent))
    }


    companion object Factory {

        /**
         * Builds the Section from the link and records the referrer before wrapping it; both
         * referrer arguments may be null.
         */
        @JvmStatic
        fun fromLink(sectionLink: ValidSectionLink, referringAd: Ad? = null, referringSection: Section? = null): SectionLauncher {
            return Section.fromSectionLink(sectionLink).also {
                it.applyReferrer(referringAd, referringSection)
            }.let {
                SectionLauncher(it)
            }
        }

        @JvmStatic
        fun fromDrawerItem(sectionItem: ContentDrawerListItemSection): SectionLauncher {

            val user: User = FlipboardManager.instance.user
            // Reuses the user's section with this remote id; otherwise a new Section is built from
            // the drawer item and added to the user as pending.
            val section = user.findSectionByRemoteId(sectionItem.remoteid.toString()) ?: let {
                Section(sectionItem).also {
                    user.addPendingSection(it)
                }
            }

            return SectionLauncher(section)
        }

        /** Launcher for the section that a feed's section link names. */
        @JvmStatic
        fun from(sectionLink: FeedSectionLink): SectionLauncher = fromFeedLink(sectionLink)

        @JvmStatic
        fun fromFeedLink(sectionLink: FeedSectionLink): SectionLauncher {
            return fromFeedLinkWithReferrer(sectionLink)
        }

        @JvmStatic
        fun fromFeedLinkWithReferrer(sectionLink: FeedSectionLink, referringAd: Ad? = null, referringSection: Section? = null): SectionLauncher {
            // The !! throws a NullPointerException when the feed link cannot be turned into a
            // valid section link.
            val validSectionLink = sectionLink.toValidSectionLink()!!

            return fromLink(validSectionLink, referringAd, referringSection)
        }

        fun fromSearchResult(searchResultItem: SearchResultItem): SectionLauncher {

            val user: User = FlipboardManager.instance.user

            val section = user.findSectionByRemoteId(searchResultItem.remoteid.toString()) ?: let {
                Section(searchResultItem).also {
                    user.addPendingSection(it)
                }
            }

            return SectionLauncher(section)
        }

        fun fromToc(tocSection: TocSection): SectionLauncher {

            val user: User = FlipboardManager.instance.user

            val section = user.findSectionByRemoteId(tocSection.remoteid) ?: let {
                Section(tocSection).also {
                    user.addPendingSection(it)
                }
            }

            return SectionLauncher(section)
        }

        @JvmStatic
        fun fromSection(section: Section): SectionLauncher {
            // add section to user if needed
            val user: User = FlipboardManager.instance.user
            // The passed section is registered as pending only when the user has none with the
            // same remote id; the launcher wraps the passed object either way.
            user.findSectionByRemoteId(section.remoteId) ?: let {
                user.addPendingSection(section)
            }

            return SectionLauncher(section)
        }

        /**
         * Goes through the usage variant with its defaults, so the service is "flipboard" here,
         * while fromSectionDetails passes its own service even when null.
         */
        @JvmStatic
        fun fromSectionId(sectionId: String): SectionLauncher {
            return fromSectionDetailsWithUsage(sectionId)
        }

        @JvmStatic
        fun fromSectionDetails(sectionId: String, feedType: String?, title: String?, service: String?, imageUrl: String?): SectionLauncher {
            return fromSectionDetailsWithUsage(sectionId, feedType, title, service, imageUrl )
        }

        @JvmStatic
        fun fromSectionDetailsWithReferrer(sectionId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, referringAd: Ad?, referringSection: Section?): SectionLauncher {
            return fromSectionDetailsWithUsage(sectionId, feedType, title, service, imageUrl, referringAd, referringSection)
        }

        @JvmStatic
        fun fromSectionDetailsWithUsage(sectionId: String, feedType: String? = null, title: String? = null, service: String? = "flipboard", imageUrl: String? = null, referringAd: Ad? = null, referringSection: Section? = null, additionalUsage: Map<String, Any>? = null): SectionLauncher {
            // The user resolves the section from the id and details, with false as the last
            // argument; the referrer and additionalUsage, possibly null, are then set on it.
            return FlipboardManager.instance.user.getSectionById(sectionId, feedType, title, service, imageUrl, false).also {
                it.applyReferrer(referringAd, referringSection)
                it.setAdditionalUsage(additionalUsage)
            }.let {
                SectionLauncher(it)
            }
        }

        fun fromSectionIdAndItems(sectionId: String, feedType: String?, title: String, sidebar: List<SidebarGroup>?, items: List<FeedItem> = emptyList()): SectionLauncher {
            val user: User = FlipboardManager.instance.user

            // An existing section is reused as it is, so items and sidebar only take effect for a
            // newly built one, which fromSection then registers as pending.
            var section = user.findSectionByRemoteId(sectionId)
            if (section == null) {
                section = Section(sectionId, feedType, title, items, sidebar)
            }

            return fromSection(section)
        }

        /**
         * Each referrer half is optional: a null ad leaves the ad id, type and metric values
         * untouched, and a null section leaves the referring section id untouched.
         */
        private fun Section.applyReferrer(referringAd: Ad?, referringSection: Section?) {
            referringAd?.let {
                this.setReferringAdId(it.ad_id)
                this.setReferringAdType(UsageEvents.getAdType(it))
                this.setAdMetricValues(referringAd.metricValues)
            }
            referringSection?.let {
                this.setReferringSectionId(referringSection.remoteId)
            }
        }

    }
}
