package tv.vhx.tvod

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The row with a spinner at the end of a list while its next page loads.
 */
class LoaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
