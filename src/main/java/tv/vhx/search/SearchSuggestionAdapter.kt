/*
 * Lists suggestion strings in a RecyclerView. setData replaces the whole list, while add inserts
 * one string at a given index with a matching insert notification. Each bound row sends its own
 * text to listener when tapped.
 */
package tv.vhx.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R

/**
 * The recent searches, shown as suggestions before a search; a tap goes to [listener].
 */
class SearchSuggestionAdapter(context: Context) : RecyclerView.Adapter<SearchSuggestionAdapter.SuggestionHolder>() {

    class SuggestionHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Throws when the row is created if the layout lacks this id.
         */
        val text: TextView = view.findViewById(R.id.search_suggestion_text)!!
    }

    private val inflater = LayoutInflater.from(context)

    private val suggestions = mutableListOf<String>()

    var listener: SearchSuggestionListener? = null

    fun setData(data: List<String>) {
        suggestions.clear()
        suggestions.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * The index must be within 0..size, as MutableList.add requires.
     */
    fun add(suggestion: String, index: Int) {
        suggestions.add(index, suggestion)
        notifyItemInserted(index)
    }

    override fun getItemCount(): Int = suggestions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionHolder =
        SuggestionHolder(inflater.inflate(R.layout.search_suggestion_item, parent, false))

    override fun onBindViewHolder(holder: SuggestionHolder, position: Int) {
        val suggestion = suggestions[position]
        holder.text.text = suggestion
        // Captures the string, not the position, so a row shifted by add still sends its own text.
        holder.itemView.setOnClickListener { listener?.onSuggestionSelected(suggestion) }
    }
}
