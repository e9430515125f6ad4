/*
 * Common holder type, so one adapter binds every row through bind.
 */
package app.tv.home

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class HomeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: HomeItem)
}
