package tv.vhx.tvod

import androidx.recyclerview.widget.RecyclerView
import tv.vhx.ui.collections.ItemDetailsView

/**
 * The first row of a TVOD's page: its description and buttons, in the [ItemDetailsView] the page keeps.
 */
class PurchaseInfoViewHolder(val itemDetailsView: ItemDetailsView) : RecyclerView.ViewHolder(itemDetailsView)
