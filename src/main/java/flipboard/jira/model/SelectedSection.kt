/*
 * Data class bundling a section's TocSection, read from key toc_data, its Section.Meta, optional
 * sidebar groups and feed items, which toString renders as JSON.
 */
package flipboard.jira.model

import flipboard.json.JsonObject2
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.service.Section
import com.google.gson.annotations.SerializedName

data class SelectedSection(
        @SerializedName("toc_data") val tocSection : TocSection,
        val meta : Section.Meta,
        val sidebar: List<SidebarGroup>?,
        val items : List<FeedItem>
) : JsonObject2()
