/*
 * Shows a list of FieldItem entries in a spinner, with an extra hint row at position 0 that cannot
 * be selected. getCount reports one more than the list size. Whenever hasHintItem is true, both
 * the closed view and the drop-down rows shift the position down by one to reach the real item.
 * Subclasses change the layout, text colour, hint and count through the open hooks, and
 * getRealPosition maps an item id back to its index in the list.
 */
package org.soldavio.strikecom.adapter.spinner

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.soldavio.strikecom.R
import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.util.isNight

open class SpinnerBaseAdapter(context: Context, objects: MutableList<FieldItem>) :
    ArrayAdapter<FieldItem>(context, R.layout.item_spiner, R.id.txtTitle, objects) {

    /**
     * The extra slot is the hint row; for example, two items give a count of 3.
     */
    override fun getCount(): Int {
        return super.getCount() + 1
    }

    // Whether position 0 shows a placeholder entry instead of an item
    protected open fun hasHintItem(): Boolean {
        return true
    }

    protected open fun getTextColorRes(): Int = R.color.secondary_text

    protected open fun getItemLayoutRes() = R.layout.item_spiner

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getDropDownItemView(position, convertView, parent)
    }

    /**
     * Position 0 is the hint, so it cannot be picked from the drop-down.
     */
    override fun isEnabled(position: Int): Boolean {
        return position != 0
    }

    /**
     * Reuses a recycled row through the ViewHolder stored in its tag. group must be non-null
     * whenever a new row is inflated.
     */
    protected open fun getDropDownItemView(i: Int, view: View?, group: ViewGroup?): View {
        val v: View
        val holder: ViewHolder?
        if (view == null) {
            v = LayoutInflater.from(group!!.context).inflate(getItemLayoutRes(), group, false)
            holder = ViewHolder(v)
            v.tag = holder
        } else {
            v = view
            holder = v.tag as? ViewHolder
        }
        holder?.rlMain?.setBackgroundColor(
            ContextCompat.getColor(
                context,
                if (isNight().not()) R.color.white else R.color.progress_map_night
            )
        )

        if (i == 0 && hasHintItem()) {
            holder?.txtName?.setText(R.string.send_post_spinet_empty)
            holder?.txtName?.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        } else {
            // With the hint on, position i shows item i - 1, so for items [X, Y] position 1 shows
            // X and position 2 shows Y.
            holder?.txtName?.text =
                getItem((if (hasHintItem().not()) i else i - 1))?.name
            holder?.txtName?.setTextColor(ContextCompat.getColor(context, getTextColorRes()))
        }

        return v
    }

    protected open fun getItemView(i: Int, view: View?, group: ViewGroup?): View {
        val v: View
        val holder: ViewHolder?
        if (view == null) {
            v = LayoutInflater.from(group!!.context).inflate(getItemLayoutRes(), group, false)
            holder = ViewHolder(v)
            v.tag = holder
        } else {
            v = view
            holder = v.tag as? ViewHolder
        }
        // The closed view gets a transparent background, while drop-down rows use a day or night
        // colour.
        holder?.rlMain?.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.trans
            )
        )

        if (i == 0 && hasHintItem()) {
            holder?.txtName?.setText(R.string.send_post_spinet_empty)
            holder?.txtName?.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        } else {
            holder?.txtName?.text =
                getItem((if (hasHintItem().not()) i else i - 1))?.name
            holder?.txtName?.setTextColor(ContextCompat.getColor(context, getTextColorRes()))
        }
        return v
    }

    /**
     * Returns the item's index in the list, not its spinner position, which is one higher when the
     * hint row is shown. Returns -1 for a null id or when nothing matches. super.getCount() limits
     * the search to the real items.
     */
    fun getRealPosition(uuid: Long?): Int {
        uuid ?: return -1
        return (0 until super.getCount()).indexOfFirst { uuid == getItem(it)?.id }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getItemView(position, convertView, parent)
    }

    protected class ViewHolder(v: View) {
        val txtName = v.findViewById<TextView?>(R.id.txtTitle)
        val rlMain = v.findViewById<RelativeLayout?>(R.id.rlMain)
        val imgMain = v.findViewById<ImageView?>(R.id.img)
    }
}
