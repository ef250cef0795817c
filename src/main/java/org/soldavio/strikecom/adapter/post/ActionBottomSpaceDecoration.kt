/*
 * Sets a bottom offset only on the view whose adapter position equals the item count minus one; a
 * missing or empty adapter gives a count of 0, and no offset is set.
 */
package org.soldavio.strikecom.adapter.post

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Space of the given size below the last row.
 */
class ActionBottomSpaceDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val count = parent.adapter?.itemCount ?: 0
        if (count > 0 && parent.getChildAdapterPosition(view) == count - 1) outRect.bottom = space
    }
}
