package search.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fr.sylelin.android.R
import search.model.SearchItem

/**
 * The search results: one row per place (name, then its description), or the no-results and hint
 * rows. A tap reports the row's position; a long press on a place asks for its name as the query,
 * when an autocomplete listener is given.
 */
class PlaceAdapter(
    context: Context,
    private val items: List<SearchItem>,
    private val onItemSelected: (Int) -> Unit,
    private val autocompleteListener: ((Int) -> Unit)?,
) : RecyclerView.Adapter<PlaceAdapter.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById<TextView>(android.R.id.text1)!!
        val subtitle: TextView = view.findViewById<TextView>(android.R.id.text2)!!
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(inflater.inflate(android.R.layout.simple_list_item_2, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = when (item) {
            is SearchItem.Place -> item.name
            SearchItem.NoResultsItem -> holder.itemView.context.getString(R.string.search_no_results)
            SearchItem.HintItem -> holder.itemView.context.getString(R.string.search_hint)
        }
        holder.subtitle.text = (item as? SearchItem.Place)?.description
        holder.subtitle.visibility = if (holder.subtitle.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.itemView.setOnClickListener { onItemSelected(holder.bindingAdapterPosition) }
        holder.itemView.setOnLongClickListener {
            val autocomplete = autocompleteListener
            if (item is SearchItem.Place && autocomplete != null) {
                autocomplete(holder.bindingAdapterPosition)
                true
            } else {
                false
            }
        }
    }
}
