/*
 * Connects the app to the Branch SDK: it reads referring parameters, builds share links and starts
 * launch sessions, and leaves platform decisions and intent creation to BranchHelper. Referring
 * parameters arrive as a JSONObject, are turned back into a string and decoded into
 * BranchProperties, then mapped to deep-link or launch properties. The session callback records in
 * a flag whether this launch came through a Branch link. wasOpenedViaBranch reads that flag, so it
 * reports false until handleAppLaunch's callback has set it.
 */
package com.flipboard.branch

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.flipboard.data.models.BranchProperties
import app.feed.data.BranchDeepLinkProperties
import app.feed.data.BranchLaunchProperties
import io.branch.referral.BranchError
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import flipboard.toolbox.TaggedLogger
import org.json.JSONObject
import app.serialization.json

/**
 * Responsible for extracting properties from Branch deep links and for
 * generating new Branch deep links.
 */
class BranchRepository(private val branchHelper: BranchHelper) : BranchProvider {

    companion object {
        private val logger = TaggedLogger("branch")
    }

    // Whether the app was first launched via a Branch link
    private var openedFirstLaunchViaBranch = false

    init {
        logger { "[constructor] BranchRepository created" }

        // Runs once per repository instance, before any other call on Branch.
        io.branch.referral.Branch.expectDelayedSessionInitialization(true)
    }

    /**
     * Return the referring properties.
     */
    override fun getReferringParams(context: Context): BranchDeepLinkProperties? {
        // Reads the parameters Branch kept from its latest session through the application-context
        // singleton; a null value gives a null result.
        val referringParams = io.branch.referral.Branch.getAutoInstance(context.applicationContext).latestReferringParams
        logger { "[getReferringParams] latest referring params: $referringParams" }
        return referringParams
            ?.let {
                try {
                    // SerializationException extends IllegalArgumentException, so JSON that does
                    // not fit BranchProperties becomes null here instead of throwing.
                    json.decodeFromString<BranchProperties>(it.toString())
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
            ?.let { with(BranchDeepLinkProperties) { it.fromBranchProperties() } }
            .also {
                logger { "[getReferringParams] properties: $it" }
            }
    }

    /**
     * This is false until a session callback without an error sets it; an error callback leaves
     * the previous value.
     */
    override fun wasOpenedViaBranch() = openedFirstLaunchViaBranch

    override suspend fun getBranchDeepLink(context: Context, properties: BranchDeepLinkProperties): Flow<Intent> {

        logger { "[getBranchDeepLink] generating new deep link" }

        // make sure branch singleton instance is initialized
        io.branch.referral.Branch.getAutoInstance(context.applicationContext)
        // Wraps the SDK's callback-based short-URL generation as a cold flow, so no link is
        // requested until the returned flow is collected.
        val url: Flow<String?> = callbackFlow {
            val linkProperties = properties.toLinkProperties()
            logger { "[getBranchDeepLink] linkProperties: ${linkProperties.controlParams}" }
            io.branch.indexing.BranchUniversalObject()
                .generateShortUrl(
                    context,
                    linkProperties,
                ) { url, error ->
                    url ?: run {
                        logger { "[getBranchDeepLink] no URL when generating short URL: ${error?.message}" }
                        // Cancels the producer scope with the SDK's error message when no URL
                        // comes back.
                        cancel("There was an error creating a branch deeplink: ${error?.message}")
                    }
                    trySendBlocking(url).onFailure { failure ->
                        if (failure != null) {
                            logger.d(failure) { "[getBranchDeepLink] error generating short URL" }
                        }
                    }
                    // Closing after the single send completes the flow with one URL and lets
                    // awaitClose below return.
                    channel.close()
                }
            // callbackFlow requires awaitClose; it suspends until the channel is closed or the
            // collector cancels.
            awaitClose { /*no-op*/ }
        }

        // Each URL goes to the helper together with the original properties to build the outgoing
        // intent.
        return url.map { localUrl ->
            branchHelper.createLinkIntent(context, localUrl!!, properties)
        }
    }

    override fun handleAppLaunch(activity: Activity, onSessionInitialized: (properties: BranchLaunchProperties?) -> Unit) {
        logger { "[handleDeepLinkLaunch] handling app launch via Branch deep link" }

        // Init or get Branch instance
        io.branch.referral.Branch.getAutoInstance(activity.applicationContext)
        // The session reads the link from the launching intent's data URI, and the result arrives
        // later in the callback.
        io.branch.referral.Branch.sessionBuilder(activity)
            .withCallback { referringParams, error ->
                handleDeepLinkLaunch(onSessionInitialized, referringParams, error)
            }
            .withData(activity.intent.data)
            .init()
    }

    private fun handleDeepLinkLaunch(
        onSessionInitialized: (properties: BranchLaunchProperties?) -> Unit,
        referringParams: JSONObject?,
        error: BranchError?
    ) {

        // An error skips decoding, saving the referral and updating the flag, and the caller
        // receives null.
        val deepLinkProps = if (error == null) {

            logger.invoke { "[handleDeepLinkLaunch] referringParams: $referringParams" }
            val branchProps =
                referringParams
                    ?.let {
                        try {
                            json.decodeFromString<BranchProperties>(it.toString())
                        } catch (e: IllegalArgumentException) {
                            null
                        }
                    }
                    ?.let { with(BranchLaunchProperties) { it.fromBranchProperties() } }
                    .also {
                        logger.invoke { "[handleDeepLinkLaunch] properties: $it" }
                }

            // only consider the app opened via Branch if a Branch link was clicked
            // and deep linking is enabled
            val openedViaBranch = branchProps?.clickedBranchLink == true && branchHelper.isDeepLinkEnabled()
            // For example, a clicked link with deep linking disabled records false, and so does a
            // decoded payload without a click.
            setOpenedFirstLaunchViaBranch(openedViaBranch)

            branchProps?.let {
                // Any decoded payload is saved as a referral, clicked or not, with a missing id or
                // link replaced by an empty string.
                branchHelper.saveReferral(it.remoteId.orEmpty(), it.referringLink.orEmpty())
            }
            branchProps
        } else {
            logger.invoke { "[handleDeepLinkLaunch] error: $error" }
            null
        }

        // Runs on both branches, so a caller waiting on this callback proceeds whether or not
        // Branch succeeded.
        onSessionInitialized(deepLinkProps)
    }

    private fun setOpenedFirstLaunchViaBranch(openedViaBranch: Boolean) {
        logger { "<openedFirstLaunchViaBranch> set to: ($openedViaBranch)" }
        openedFirstLaunchViaBranch = openedViaBranch
    }
}
