/*
 * Shows a video's cast followed by its crew as rows of a name and a label: cast rows get a fixed
 * cast title and crew rows their own role. It passes the tapped person and the row's current
 * position to the caller.
 */
package tv.vhx.video.metadata

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.models.video.Metadata

/**
 * A video's cast and crew, one row each (name, and role for crew); a tap hands the person and the row to
 * [onMetadataSelected].
 */
class MetadataAdapter(
    cast: List<Metadata.CastMember>?,
    crew: List<Metadata.CrewMember>?,
    private val onMetadataSelected: (Metadata, Int?) -> Unit
) : RecyclerView.Adapter<MetadataAdapter.MetadataHolder>() {

    class MetadataHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById<TextView>(R.id.metadata_name)!!
        val role: TextView = itemView.findViewById<TextView>(R.id.metadata_role)!!
    }

    /**
     * Both lists are copied into one, cast first, and a null list adds nothing. After clear() the
     * rows cannot come back, since the constructor lists are not kept.
     */
    private val items: MutableList<Metadata> = (cast.orEmpty() + crew.orEmpty()).toMutableList()

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MetadataHolder =
        MetadataHolder(LayoutInflater.from(parent.context).inflate(R.layout.metadata_cell, parent, false))

    override fun onBindViewHolder(holder: MetadataHolder, position: Int) {
        val item = items[position]
        when (item) {
            is Metadata.CastMember -> {
                holder.name.text = item.name
                holder.role.setText(R.string.item_details_metadata_cast_title)
            }
            is Metadata.CrewMember -> {
                holder.name.text = item.name
                holder.role.text = item.role
            }
        }
        holder.itemView.setOnClickListener {
            // The position is read at tap time, not bind time, because rows may have moved since.
            // NO_POSITION, for a row whose position is not known, reaches the callback as null.
            val adapterPosition = holder.adapterPosition.takeIf { it != RecyclerView.NO_POSITION }
            onMetadataSelected(item, adapterPosition)
        }
    }

    override fun getItemCount(): Int = items.size
}
