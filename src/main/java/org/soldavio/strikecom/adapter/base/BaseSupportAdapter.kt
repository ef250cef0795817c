/*
 * Base RecyclerView adapter holding a mutable item list and a click listener, with list operations
 * for subclasses and callers. Only clearData calls notifyDataSetChanged; the other add, remove and
 * set methods change the list silently.
 */
package org.soldavio.strikecom.adapter.base

import androidx.recyclerview.widget.RecyclerView
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.util.Setting

abstract class BaseSupportAdapter<T>(private var items: MutableList<T>,
                                     var listener: OnItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Resolved lazily from App's Kodein container on first access.
     */
    protected val setting: Setting by App.kodein.instance()

    /**
     * Supplies a listener that ignores clicks.
     */
    constructor(items: MutableList<T>) : this(items, object : OnItemClickListener {
        override fun onItemClick(position: Int) {
        }
    })

    fun addItem(position: Int, obj: T) {
        items.add(position, obj)
    }

    fun addItem(obj: T) {
        items.add(obj)
    }

    fun addItems(items: List<T>) {
        this.items.addAll(items)
    }

    fun clearData() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * Returns the backing list itself, so edits made through it change the adapter's data.
     */
    val data get() = items

    fun getItem(position: Int) = items[position]

    override fun getItemCount() = if(items.isEmpty()) 0 else items.size

    /**
     * Item ids equal positions, so an item's id changes when it moves.
     */
    override fun getItemId(i: Int) = i.toLong()

    fun removeItem(position: Int) {
        // Out-of-range positions are ignored here, while getItem and setItem throw for them.
        if (position < 0 || position >= itemCount) {
            return
        }
        items.removeAt(position)
    }

    fun setItem(position: Int, obj: T) {
        items[position] = obj
    }

    /**
     * Keeps the given list by reference, without copying it or notifying the adapter.
     */
    fun setItems(items: MutableList<T>) {
        this.items = items
    }
}
