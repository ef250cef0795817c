/*
 * Spinner adapter with no hint row: its count cancels the base class's extra slot and hasHintItem
 * is false, so position i is item i. Each row sets its image from the item's id, used as a
 * drawable resource. Only the closed view shows a down arrow at the end of its text.
 */
package org.soldavio.strikecom.adapter.spinner

import android.content.Context
import android.view.View
import android.view.ViewGroup
import org.soldavio.strikecom.R
import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.util.isNight

class SpinerWithOutAdapter(context: Context, objects: MutableList<FieldItem>) :
    SpinerFisrtAdapter(context, objects) {

    override fun getItemLayoutRes(): Int = R.layout.item_spiner_big

    /**
     * Cancels the + 1 in SpinnerBaseAdapter, so the count equals the list size.
     */
    override fun getCount(): Int = super.getCount() - 1

    override fun getTextColorRes(): Int = R.color.colorAccent

    override fun hasHintItem(): Boolean = false

    override fun getItemView(i: Int, view: View?, group: ViewGroup?): View {
        val v = super.getItemView(i, view, group)
        val holder = v.tag as? ViewHolder
        val item = getItem(i)
        item?.id?.toInt()?.let { holder?.imgMain?.setImageResource(it) }
        holder?.txtName?.setCompoundDrawablesWithIntrinsicBounds(
            0, 0,
            if (isNight()) R.drawable.ic_down_white else R.drawable.ic_down, 0
        )
        return v
    }

    override fun getDropDownItemView(i: Int, view: View?, group: ViewGroup?): View {
        val v = super.getDropDownItemView(i, view, group)
        val holder = v.tag as? ViewHolder
        val item = getItem(i)
        item?.id?.toInt()?.let { holder?.imgMain?.setImageResource(it) }
        holder?.txtName?.setCompoundDrawablesWithIntrinsicBounds(
            0, 0, 0, 0
        )
        return v
    }
}
