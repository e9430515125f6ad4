/*
 * Keeps a comment's text in step with the user mentions placed inside it. parseText builds a
 * tracker from stored text and located section links, replacing each located span with the
 * mention's usernameDisplay. Input edits then pass through updateTextFromInput, which shifts
 * stored mention indices and can follow an '@' being typed as a partial mention; insertMention
 * swaps that partial text for a full mention. removeInvalidMentions and removeMention cut mentions
 * out of the text and re-index the rest. All of these share text, mentionsByIndex and the
 * partial-mention fields, and mentionLinks reports positions relative to the trimmed text.
 */
package app.feed.data

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.Mention
import com.flipboard.data.models.MentionLink
import com.flipboard.data.models.ValidSectionLink

/**
 * A `MentionTracker` tracks mentions and the text.
 *
 * `text` gives a comment's raw text, though some mentions may contain a specific string
 *   (`username`) that needs to be labelled with the correct user id (`userId`) to
 *   properly construct the `mentionLinks` to scope notifications to the right user.
 *   Note: The mention tracker must ensure that mentions are mapped with the correct
 *   indices through any text operations done to the `text` aside from being updated
 *   through `updateTextFromInput` or `insertMention`.
 *
 * `mentions` is the set of unique, valid mentioned users (`usernames`)
 * `mentionsByIndex` is a `[Int: MentionedUser]` mapping of mentioned users to
 *   their associated start indices within `text`.
 * `mentionLinks` is an array of [MentionLink] with the correct IDs and positions in `text`.
 *
 * @see [Companion.fromCommentary]
 */
class MentionTracker
internal constructor(initialText: String = "") {
    val mentions = mutableSetOf<Mention>()
    // Keyed by each mention's start index in text; shiftMentions and removeMentions keep the keys
    // aligned as text changes.
    val mentionsByIndex = mutableMapOf<Int, Mention>()

    var text = initialText

    val trimmedText
        get() = text.trim()

    // Each link gives the user id and [start, length]; e.g. text "  @ann hi" with a mention keyed
    // at 2 yields start 0, matching trimmedText.
    val mentionLinks: List<MentionLink>
        get() {
            // Mention links are constructed based on the position within trimmed text.
            val leadingSpacesCount = text.length - text.trimStart().length

            return mentionsByIndex.map { (index, mentionedUser) ->
                MentionLink(
                    id = mentionedUser.userId,
                    textLoc = listOf(
                        index - leadingSpacesCount,
                        mentionedUser.usernameDisplay.length
                    )
                )
            }
        }

    // updateEndIndex from the previous input update; updatePartialMention measures the new edit
    // against it, and resetPartialMention sets it back to 0.
    private var lastTextEnd = 0

    private var partialEntryActive = false
    // Text from the '@' being typed, capped at 20 characters when first captured; empty when no
    // partial mention is tracked.
    var partialMention = ""
        private set

    // Checks each mention against updatedText before text is replaced. Mentions after the edit
    // start are first moved by computeLengthDelta, and any whose usernameDisplay no longer sits at
    // that spot is cut from the current text. Keys are scanned highest first, so the returned
    // value is the lowest removed index, or -1 when nothing was removed.
    fun removeInvalidMentions(updatedText: String, updateStartIndex: Int, updateEndIndex: Int): Int {
        val indicesToRemove = mutableListOf<Int>()
        val lengthDelta = computeLengthDelta(updatedText, updateStartIndex, updateEndIndex)

        mentionsByIndex.keys.sortedDescending().forEach { mentionStartIndex ->
            val clampedStartIndex = if (mentionStartIndex > updateStartIndex) {
                clampIndex(mentionStartIndex + lengthDelta, text)
            } else {
                mentionStartIndex
            }

            val mention = mentionsByIndex[mentionStartIndex]

            if (mention != null && !matchesMentionAt(mention, updatedText, clampedStartIndex)) {
                indicesToRemove.add(mentionStartIndex)
            }
        }

        removeMentions(indicesToRemove.toList())
        return indicesToRemove.lastOrNull() ?: -1
    }
    // Index in text of the partial mention's '@', or -1 when none is tracked.
    var partialStart: Int = -1
        private set

    val hasPartialMention
        get() = partialMention.isNotEmpty() && text.contains('@')

    val partialQuery: String
        get() = partialMention.substringAfter("@")

    companion object {
        fun String.fromText(sectionLinks: List<ValidSectionLink>?) =
            parseText(this, sectionLinks)

        /**
         * Instantiate a mention tracker from a given [Commentary].
         */
        fun Commentary.fromCommentary(): MentionTracker {
            return parseText(text, sectionLinks)
        }

        // Rebuilds text by walking the links in start order. Raw text up to each link's start is
        // copied, the link's [start, length] span is replaced with usernameDisplay, and the
        // mention is keyed at its position in the rebuilt text. E.g. raw "hi XXXX!" with textLoc
        // [3, 4] copies "hi ", records the mention at 3 and resumes copying raw text at 7.
        private fun parseText(text: String?, sectionLinks: List<ValidSectionLink>?): MentionTracker {
            val rawText = text ?: ""
            val mentionTracker = MentionTracker(rawText)

            var lastIndex = 0
            val processedText = StringBuilder()

            sectionLinks
                ?.filter { it.textLoc != null }
                ?.sortedWith(StartIndexComparator())
                ?.forEach { link ->
                    val mention = link.toMention()
                    val textLoc = link.textLoc ?: return@forEach
                    val locPair = Pair(textLoc.getOrNull(0) ?: 0, textLoc.getOrNull(1) ?: 0)
                    if (locPair.first < lastIndex) return@forEach // Skip conflicting
                    processedText.append(rawText.substring(lastIndex, locPair.first))
                    lastIndex = locPair.first + locPair.second
                    processedText.append(mention.usernameDisplay)
                    mentionTracker.mentions.add(mention)
                    mentionTracker.mentionsByIndex[processedText.length - mention.usernameDisplay.length] = mention
                }

            val clampedLastIndex = if (lastIndex > rawText.length) rawText.length else lastIndex
            processedText.append(rawText.substring(clampedLastIndex))

            mentionTracker.text = processedText.toString()

            return mentionTracker
        }

        // Non-null mapper that fills a missing username, user id or name with an empty string and
        // prefers avatarUrl over the image URL; as a member extension it takes precedence over the
        // top-level toMention inside the companion.
        private fun ValidSectionLink.toMention() = Mention(
            username = username ?: "",
            userId = userId ?: "",
            userDisplayName = displayName ?: "",
            userAvatarUrl = avatarUrl ?: image?.url,
            remoteId = remoteId
        )

        class StartIndexComparator : Comparator<ValidSectionLink> {
            override fun compare(a: ValidSectionLink, b: ValidSectionLink): Int {
                val aStart = a.textLoc?.firstOrNull() ?: -1
                val bStart = b.textLoc?.firstOrNull() ?: -1
                return aStart.compareTo(bStart)
            }
        }
    }

    // Gives 0 for unchanged text. Otherwise it gives updateEndIndex minus one less than
    // updateStartIndex (floored at 0), made positive if the text grew and negative if it shrank.
    // E.g. start 5 and end 7 give +3 on a longer text and -3 on a shorter one.
    private fun computeLengthDelta(updatedText: String, updateStartIndex: Int, updateEndIndex: Int): Int {
        val updateStart = if (updateStartIndex > 0) updateStartIndex - 1 else 0
        if (updatedText == text) {
            return 0
        }
        val inserted = updatedText.length > text.length
        val lengthDiff = (if (inserted) 1 else -1) * (updateEndIndex - updateStart)
        return lengthDiff
    }

    // updatePartialMention and computeLengthDelta must run before text is assigned, because both
    // compare updatedText with the old text and would see no change afterwards. Mentions keyed
    // after one less than updateStartIndex are then shifted by the delta.
    internal fun updateTextFromInput(
        updatedText: String,
        updateStartIndex: Int,
        updateEndIndex: Int,
        enablePartialMentionEntry: Boolean
    ) {
        val updateStart = if (updateStartIndex > 0) updateStartIndex - 1 else 0
        if (updatedText == text) {
            lastTextEnd = updateEndIndex
            return
        }
        if (enablePartialMentionEntry) {
            updatePartialMention(updateStart, lastTextEnd, updateEndIndex, updatedText)
        }
        val lengthDelta = computeLengthDelta(updatedText, updateStartIndex, updateEndIndex)
        text = updatedText
        shiftMentions(updateStart, lengthDelta)
        lastTextEnd = updateEndIndex
    }

    // updateStartIndex here is already one less than the caller's. While inactive, a single '@' in
    // the changed slice starts tracking from that '@', taking at most 20 characters; two or more
    // '@' signs start nothing. While active, an edit before the '@' shifts partialStart, one
    // starting inside the partial text resizes it, and one covering the '@' re-anchors on a single
    // '@' or else resets; any other edit leaves the state untouched.
    private fun updatePartialMention(
        updateStartIndex: Int,
        lastTextEnd: Int,
        updateEndIndex: Int,
        updatedText: String
    ) {
        if (updatedText == text) {
            return
        }
        if (partialEntryActive) {
            val updatedRange = IntRange(updateStartIndex, (lastTextEnd - 1).coerceAtLeast(updateStartIndex))
            val partialRange = IntRange(partialStart + 1, partialStart + partialMention.length)
            // E.g. partialStart 10, partialMention "@jo", lastTextEnd 13, updateEndIndex 14 and
            // updateStart 12: the second branch applies, newLength is 3 + 14 - 13 = 4, and the
            // partial becomes updatedText[10, 14).
            val changedLength = updateEndIndex - lastTextEnd
            when {
                updatedRange.last <= partialStart && updatedText.getOrNull(partialStart + changedLength) == '@' -> {
                    partialStart += changedLength
                    return
                }
                partialRange.first <= updatedRange.first && updatedRange.first <= partialRange.last -> {
                    val newLength = partialMention.length + updateEndIndex - minOf(lastTextEnd, partialStart + partialMention.length)
                    partialMention = updatedText.substring(partialStart, partialStart + newLength)
                    return
                }
                updatedRange.first <= partialStart && partialStart <= updatedRange.last -> {
                    val updatedMention = updatedText.substring(updateStartIndex, updateEndIndex)
                    val atSignsCount = updatedMention.count { it == '@' }
                    if (atSignsCount == 1) {
                        val offset = updatedMention.indexOfFirst { it == '@' } - (partialStart - updateStartIndex)
                        val newLength = partialMention.length + updateEndIndex - lastTextEnd - offset
                        partialStart += offset
                        partialMention = updatedText.substringClamped(partialStart, partialStart + newLength)
                    } else {
                        resetPartialMention()
                    }
                    return
                }
            }
        } else {
            val updatedMention = updatedText.substring(updateStartIndex, updateEndIndex)
            val index = updatedMention.indexOfFirst { it == '@' }
            val count = updatedMention.count { it == '@' }
            val maxUsernameLength = 20
            if (count == 1 && index >= 0) {
                partialEntryActive = true
                partialMention = updatedMention.substring(index, minOf(updatedMention.length, index + maxUsernameLength))
                partialStart = updateStartIndex + index
            }
        }
    }

    // Moves each mention keyed above modifiedStartIndex by remappingOffset, clamped into the text.
    // The keys are copied into a sorted map first, so the live map can change inside the loop.
    // They run highest first, so a mention moving right lands in a slot already vacated.
    private fun shiftMentions(modifiedStartIndex: Int, remappingOffset: Int) {
        mentionsByIndex
            .filterKeys { it > modifiedStartIndex }
            .toSortedMap(MentionIndexComparator())
            .keys
            .forEach { oldIndex ->
                val mention = mentionsByIndex[oldIndex] ?: return@forEach
                mentionsByIndex.remove(oldIndex)
                val newIndex = clampIndex(oldIndex + remappingOffset, text)
                mentionsByIndex[newIndex] = mention
            }
    }

    fun removeMention(mention: Mention) {
        val indexToRemove = mentionsByIndex
            .filter { mention == it.value }
            .keys
            .firstOrNull()
        if (indexToRemove != null) {
            removeMentions(listOf(indexToRemove))
        }
    }

    // Replaces the span [partialStart, partialStart + partialMention.length) with usernameDisplay
    // plus a space and returns the cursor just past it. With addDirectToStart the span is empty at
    // 0, or, if the same mention already sits at 0, nothing changes and its length is returned.
    // Otherwise partialStart must hold a position set by updatePartialMention. E.g. partialStart
    // 4, partial "@jo" and a 6-character usernameDisplay give cursor 11 and shift later mentions
    // by 11 - 4 - 3 = 4.
    @Synchronized
    internal fun insertMention(mention: Mention, addDirectToStart: Boolean): Int {
        if (addDirectToStart) {
            if (mention == mentionsByIndex[0]) {
                return mention.usernameDisplay.length
            } else {
                partialStart = 0
                partialMention = ""
            }
        }
        mentions.add(mention)
        val mentionAtCursor = "${mention.usernameDisplay} "
        text = text.replaceRange(partialStart, partialStart + partialMention.length, mentionAtCursor)
        val newCursorPosition = clampIndex(partialStart + mentionAtCursor.length, text)
        // The threshold of -1 in the start case lets a mention previously keyed at 0 shift as
        // well; the offset is clamped, so it is never negative.
        shiftMentions(if (addDirectToStart) partialStart - 1 else partialStart, clampIndex(newCursorPosition - partialStart - partialMention.length, text))
        mentionsByIndex[partialStart] = mention
        resetPartialMention()
        return newCursorPosition
    }

    private fun clampIndex(index: Int, s: String): Int {
        val lowerBoundedIndex = if (index < 0) 0 else index
        return if (lowerBoundedIndex > s.length) s.length else lowerBoundedIndex
    }

    // E.g. "abc".substringClamped(2, 10) gives "c"; an end below the start gives an empty string
    // instead of throwing.
    private fun String.substringClamped(startIndex: Int, endIndex: Int): String {
        val adjustedStart = clampIndex(startIndex, this)
        val adjustedEnd = clampIndex(endIndex, this)
        return substring(adjustedStart, maxOf(adjustedStart, adjustedEnd))
    }

    // Cuts each listed mention's usernameDisplay span from text and pulls later mentions left by
    // its length. The mention's own key is removed afterwards, since shiftMentions moves only the
    // keys above it. Any removal also clears the partial-mention state.
    private fun removeMentions(mentionsToRemoveIndex: List<Int>) {
        // Highest indices first, so removing text does not move mentions still to be removed.
        mentionsToRemoveIndex.sortedDescending().forEach {
            mentionsByIndex[it]?.let { mentionToRemove ->
                val endIndex = clampIndex(it + mentionToRemove.usernameDisplay.length, text)
                mentions.remove(mentionToRemove)
                text = text.replaceRange(it, endIndex, "")
                shiftMentions(it, it - endIndex)
            }
            mentionsByIndex.remove(it)
        }
        if (mentionsToRemoveIndex.isNotEmpty()) {
            resetPartialMention()
        }
    }

    private fun resetPartialMention() {
        partialEntryActive = false
        partialMention = ""
        partialStart = -1
        lastTextEnd = 0
    }

    class MentionIndexComparator : Comparator<Int> {
        override fun compare(a: Int, b: Int): Int {
            return b.compareTo(a)
        }
    }

    // A span cut short by the end of the text comes back shorter than usernameDisplay, so it does
    // not match.
    private fun matchesMentionAt(expectedMention: Mention, rawString: String, mentionStartIndex: Int): Boolean {
        val actual = rawString.substringClamped(
            startIndex = mentionStartIndex,
            endIndex = mentionStartIndex + expectedMention.usernameDisplay.length
        )
        return expectedMention.usernameDisplay == actual
    }
}
