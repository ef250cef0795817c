/*
 * Backs an address suggestion list that is filtered by name. addAll and clear replace the full
 * list held in originals. The filter builds its matches from originals off the UI thread, and
 * publishResults swaps them into suggestions, which getCount, getItem and getView read. addAll
 * does not notify, so the displayed list changes only after a filter runs or clear is called.
 */
package org.soldavio.strikecom.adapter.other

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import org.soldavio.strikecom.R
import org.soldavio.strikecom.net.response.address.BaseAddress
import java.util.Locale

class AdressAdapter(private val mContext: Context) : BaseAdapter(), Filterable {
    private var suggestions = ArrayList<BaseAddress>()
    private var originals = ArrayList<BaseAddress>()

    /**
     * Copies the input into both lists, so every address shows until a filter narrows suggestions.
     */
    fun addAll(list: List<BaseAddress>) {
        originals.clear()
        originals.addAll(list)
        suggestions.clear()
        suggestions.addAll(list)
    }

    fun clear() {
        originals.clear()
        suggestions.clear()
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return suggestions.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(query: CharSequence?): FilterResults {
                // Results go into a new list, which publishResults hands to getCount and getItem on
                // the UI thread. A null query or empty originals leaves it empty.
                val suggestions = ArrayList<BaseAddress>()

                if (originals.isNotEmpty() && query != null) {
                    // Name and query are lowercased, with the default locale; entries with a null
                    // name never match.
                    originals.indices
                            .filter { originals[it].name?.lowercase(Locale.getDefault())?.contains(query.toString().lowercase(Locale.getDefault())) == true }
                            .forEach { suggestions.add(originals[it]) }
                }
                val filterResults = FilterResults()
                filterResults.values = suggestions
                filterResults.count = suggestions.size
                return filterResults
            }

            override fun publishResults(query: CharSequence?, filterResults: FilterResults?) {
                // A missing or wrongly typed result becomes an empty list, so getCount then
                // returns 0.
                suggestions = filterResults?.values as? ArrayList<BaseAddress> ?: ArrayList()
                // Zero matches invalidate the data set instead of reporting a change. For example,
                // a query with no hits leaves count 0 and takes the else branch.
                if (filterResults != null && filterResults.count > 0) {
                    notifyDataSetChanged()
                } else {
                    notifyDataSetInvalidated()
                }
            }
        }
    }

    override fun getItem(i: Int): BaseAddress {
        return suggestions[i]
    }

    override fun getItemId(i: Int): Long {
        // Ids are only positions within the current suggestions, so an address's id can change
        // after each filter.
        return i.toLong()
    }

    override fun getView(position: Int, view: View?, viewGroup: ViewGroup): View {
        // Reuses the recycled row when one is passed in, and otherwise inflates item_adress
        // without attaching it to the parent.
        val view = view ?: LayoutInflater.from(mContext).inflate(R.layout.item_adress, viewGroup, false)
        val adress = getItem(position)
        (view.findViewById<TextView>(R.id.tvAdress) as TextView).text = adress.name

        return view
    }
}
