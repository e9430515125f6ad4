/*
 * Treats two TopicInfo items as the same only when they are one instance, and their contents as
 * unchanged when equals holds.
 */
package flipboard.gui

import androidx.recyclerview.widget.DiffUtil

import flipboard.model.TopicInfo

class TopicInfoDiffCallback : DiffUtil.ItemCallback<TopicInfo>() {

    override fun areItemsTheSame(oldItem: TopicInfo, newItem: TopicInfo): Boolean {
        return oldItem === newItem
    }

    override fun areContentsTheSame(oldItem: TopicInfo, newItem: TopicInfo): Boolean {
        return oldItem == newItem
    }
}
