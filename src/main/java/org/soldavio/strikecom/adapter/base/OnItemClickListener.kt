package org.soldavio.strikecom.adapter.base

/**
 * Tap on a list row, given by its adapter position.
 */
interface OnItemClickListener {
    fun onItemClick(position: Int)
}
