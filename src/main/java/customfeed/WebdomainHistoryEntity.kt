/*
 * Holds a source domain and an optional hit count, with a DiffUtil callback for list diffing.
 */
package customfeed

import androidx.recyclerview.widget.DiffUtil

data class WebdomainHistoryEntity(
    val domainSource: String,
    val hitCount: Long?
) {

    companion object {
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<WebdomainHistoryEntity> =
            object : DiffUtil.ItemCallback<WebdomainHistoryEntity>() {
                override fun areItemsTheSame(
                    oldItem: WebdomainHistoryEntity,
                    newItem: WebdomainHistoryEntity
                ): Boolean {
                    // Uses reference identity, so equal-valued instances from separate loads count
                    // as different items. Contents are compared by data-class equality over both
                    // fields.
                    return oldItem === newItem
                }

                override fun areContentsTheSame(
                    oldItem: WebdomainHistoryEntity,
                    newItem: WebdomainHistoryEntity
                ): Boolean {
                    return oldItem == newItem
                }
            }
    }
}
