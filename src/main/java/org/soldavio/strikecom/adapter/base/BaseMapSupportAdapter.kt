/*
 * Fixes selection keys to String and adds a one-argument addItem that toggles a key. A selected
 * key is removed; any other key is marked through the overridable updateMap.
 */
package org.soldavio.strikecom.adapter.base

abstract class BaseMapSupportAdapter<T> @JvmOverloads constructor(items: MutableList<T>, listener: OnItemClickListener = object : OnItemClickListener {
    override fun onItemClick(position: Int) {}
}) : BaseMapAdapter<T, String>(items, listener) {

    open fun addItem(uuid: String) {
        if (isSelected(uuid)) {
            deselect(uuid)
        } else {
            updateMap(uuid)
        }
    }
}
