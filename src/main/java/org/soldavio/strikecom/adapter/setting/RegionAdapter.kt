/*
 * Binds a list of addresses into checkable rows for a RecyclerView and supplies sticky-header data
 * for HeaderItemDecorator. Groups form wherever an item's country differs from the previous
 * item's, so the data must be ordered by country. Tapping a row toggles its id through the base
 * class's isSelected, deselect and updateMap, reports the position to the listener and then
 * rebinds every row so the checkboxes refresh.
 */
package org.soldavio.strikecom.adapter.setting

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import org.soldavio.strikecom.R
import org.soldavio.strikecom.adapter.base.BaseMapAdapter
import org.soldavio.strikecom.adapter.base.HeaderItemDecorator
import org.soldavio.strikecom.adapter.base.OnItemClickListener
import org.soldavio.strikecom.net.response.address.BaseAddress
import org.soldavio.strikecom.util.isNight

class RegionAdapter(
    data: MutableList<BaseAddress>,
    onItemClickListener: OnItemClickListener
) : BaseMapAdapter<BaseAddress, Long>(data, onItemClickListener), HeaderItemDecorator.StickyHeaderInterface {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_country_region,
                parent,
                false
            )
        )

    /**
     * Toggles the id: a selected id is deselected, and any other id goes through updateMap.
     */
    private fun addItem(uuid: Long) {
        if (isSelected(uuid)) deselect(uuid) else updateMap(uuid)
    }

    /**
     * Returns the index in data of the first entry whose id matches the item at itemPosition, or
     * -1 when none matches.
     */
    override fun getHeaderPositionForItem(itemPosition: Int): Int {
        return data.indexOfFirst { it.id == getItemId(itemPosition) }
    }

    override fun getHeaderLayout(headerPosition: Int): Int {
        return R.layout.item_header
    }

    override fun getItemId(position: Int): Long = getItem(position).id

    /**
     * A row starts a group at position 0 or when its country differs from the previous row's. For
     * example, countries [A, A, B] give headers at 0 and 2.
     */
    override fun isHeader(itemPosition: Int): Boolean {
        return itemPosition == 0 || getItem(itemPosition).country != getItem(itemPosition - 1).country
    }

    override fun bindHeaderData(header: View, headerPosition: Int) {
        val item = getItem(headerPosition)
        header.findViewById<TextView>(R.id.txtTitle)?.text = item.country
        header.findViewById<TextView>(R.id.txtTitle)?.isVisible = headerPosition > -1
        header.findViewById<TextView>(R.id.txtTitle)?.setTextColor(
            ContextCompat.getColor(
                header.context,
                if (isNight()) R.color.white else R.color.primary_dark
            )
        )
    }

    override fun onBindViewHolder(vwh: RecyclerView.ViewHolder, position: Int) {

        val holder = vwh as? ViewHolder

        val data = getItem(position)
        // The separator marks the start of every group except the first, so the list does not open
        // with a line.
        holder?.vSep?.isVisible = position != 0 && isHeader(position)
        holder?.vSep?.setBackgroundColor(
            ContextCompat.getColor(
                holder.vSep.context,
                if (isNight()) R.color.white else R.color.primary_dark
            )
        )

        holder?.txtTitle?.isVisible = isHeader(position)
        holder?.txtTitle?.text = data.country
        holder?.txtTitle?.setTextColor(
            ContextCompat.getColor(
                holder.txtTitle.context,
                if (isNight().not()) R.color.primary_dark else R.color.white
            )
        )

        holder?.chnMain?.isChecked = isSelected(data.id)
        holder?.chnMain?.text = data.name
        holder?.chnMain?.setTextColor(
            ContextCompat.getColor(
                holder.chnMain.context,
                if (isNight()) R.color.divider else R.color.content_text
            )
        )

        // position is captured at bind time. notifyDataSetChanged afterwards rebinds all rows so
        // every checkbox shows the toggled state.
        holder?.vMain?.setOnClickListener {
            addItem(data.id)
            listener.onItemClick(position)
            notifyDataSetChanged()
        }

    }

    /**
     * Calls addItem per id, so each id is toggled rather than forced on, and an id listed twice
     * ends where it started.
     */
    fun setSelectedIds(ids: List<Long>) {
        for (i in ids) {
            addItem(i)
        }
    }

    /**
     * Each lookup may return null, and every use in onBindViewHolder goes through a safe call.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val chnMain: CheckBox? = itemView.findViewById<AppCompatCheckBox?>(R.id.chnMain)
        val vMain = itemView.findViewById<View?>(R.id.vMain)
        val vSep = itemView.findViewById<View?>(R.id.vSep)
        val txtTitle = itemView.findViewById<TextView?>(R.id.txtTitle)
    }
}
