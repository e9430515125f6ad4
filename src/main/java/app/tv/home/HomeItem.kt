/*
 * Base of every home row; its RowType picks the holder that draws it.
 */
package app.tv.home

import app.tv.home.TvHomeAdapter.Companion.RowType

sealed class HomeItem(val viewType: RowType)
