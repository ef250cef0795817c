/*
 * Adds a key-based selection set to BaseSupportAdapter. A key counts as selected when it is
 * present in map. The methods shown only ever store true, and deselecting removes the key.
 */
package org.soldavio.strikecom.adapter.base

abstract class BaseMapAdapter<T, S> @JvmOverloads constructor(items: MutableList<T>, listener: OnItemClickListener = object : OnItemClickListener {
    override fun onItemClick(position: Int) {}
}) : BaseSupportAdapter<T>(items, listener) {

    open var map: HashMap<S, Boolean> = hashMapOf()

    // A false value removes the key rather than storing false, so isSelected can test for presence
    // alone.
    open fun addItem(uuid: S, value: Boolean) {
        if (value) {
            map[uuid] = value
        } else {
            deselect(uuid)
        }
    }

    protected fun deselect(uuid: S) {
        map.remove(uuid)
    }

    // Also redraws the list, whereas setSelected replaces the selection without notifying the
    // adapter.
    fun clearSelected() {
        map.clear()
        notifyDataSetChanged()
    }

    // Returns a new list, so editing it leaves the selection untouched. Its order follows HashMap
    // iteration.
    fun getIdsSelected(): ArrayList<S> {
        val list = arrayListOf<S>()
        list.addAll(map.keys)
        return list
    }

    open fun isSelected(uuid: S): Boolean = map[uuid] != null

    // Replaces the whole selection; an empty list only clears it.
    fun setSelected(list: List<S>) {
        if (list.isEmpty()) {
            map.clear()
            return
        }
        map.clear()
        list.asSequence().forEach { value ->
            addItem(value, true)
        }
    }

    open fun updateMap(uuid: S) {
        map[uuid] = true
    }
}
