/*
 * Shows each FieldItem as a padded TextView chip, with the selection kept by item id in
 * BaseMapAdapter. A tap toggles that id, redraws every chip and reports the row position to the
 * listener. setSelectedIds sets the selection from outside.
 */
package org.soldavio.strikecom.adapter.filter

import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.soldavio.strikecom.R
import org.soldavio.strikecom.adapter.base.BaseMapAdapter
import org.soldavio.strikecom.adapter.base.OnItemClickListener
import org.soldavio.strikecom.net.response.field.FieldItem

/**
 * Chips of lookup items; a tap selects or deselects one by its id. A selected chip is filled and
 * white-lettered, the others are outlined in the given text colour.
 */
class FilterAdapter(
    data: List<FieldItem>,
    @ColorRes private val text: Int,
    @DrawableRes private val bgSelected: Int,
    @DrawableRes private val bgBorder: Int,
    listener: OnItemClickListener
) : BaseMapAdapter<FieldItem, Long>(data.toMutableList(), listener) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The horizontal padding is twice the vertical one, and the same value is the gap after
        // each chip.
        val padding = parent.resources.getDimensionPixelOffset(R.dimen.root_padding_small)
        val txtTitle = TextView(parent.context)
        txtTitle.setPadding(padding * 2, padding, padding * 2, padding)
        txtTitle.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = padding }
        return object : RecyclerView.ViewHolder(txtTitle) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        val txtTitle = holder.itemView as TextView
        val selected = isSelected(item.id)
        txtTitle.text = item.name
        txtTitle.setBackgroundResource(if (selected) bgSelected else bgBorder)
        txtTitle.setTextColor(ContextCompat.getColor(txtTitle.context, if (selected) R.color.white else text))
        // isSelected is read again at tap time rather than reusing selected, which holds the state
        // from when the row was bound.
        txtTitle.setOnClickListener {
            if (isSelected(item.id)) deselect(item.id) else updateMap(item.id)
            notifyDataSetChanged()
            // position is the one captured when the row was bound.
            listener.onItemClick(position)
        }
    }

    fun setSelectedIds(ids: List<Long>) = setSelected(ids)
}
