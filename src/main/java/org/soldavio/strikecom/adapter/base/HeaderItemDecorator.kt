/*
 * Draws a copy of the current group's header on top of the rows after they are drawn. The listener
 * maps the top visible row to its header position, gives the layout to inflate, binds the data and
 * says which rows are headers. On every draw the copy is inflated, measured to the list's width,
 * laid out at the top, and shifted up once the next group's header row reaches it.
 */
package org.soldavio.strikecom.adapter.base

import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the header of the group shown at the top of the list drawn over it; the next group's
 * header pushes it up.
 */
class HeaderItemDecorator(private val listener: StickyHeaderInterface) : RecyclerView.ItemDecoration() {

    interface StickyHeaderInterface {
        fun getHeaderPositionForItem(itemPosition: Int): Int
        fun getHeaderLayout(headerPosition: Int): Int
        fun bindHeaderData(header: View, headerPosition: Int)
        fun isHeader(itemPosition: Int): Boolean
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        val topChild = parent.getChildAt(0) ?: return
        val topPosition = parent.getChildAdapterPosition(topChild)
        if (topPosition == RecyclerView.NO_POSITION) return
        val headerPosition = listener.getHeaderPositionForItem(topPosition)
        // A negative header position means the top row belongs to no group, so nothing is drawn
        // over the list.
        if (headerPosition < 0) return

        val header = LayoutInflater.from(parent.context).inflate(listener.getHeaderLayout(headerPosition), parent, false)
        listener.bindHeaderData(header, headerPosition)
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        // Width is exact minus the list's horizontal padding; height is unspecified, so the header
        // takes its own height.
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        header.measure(
            ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, header.layoutParams.width),
            ViewGroup.getChildMeasureSpec(heightSpec, parent.paddingTop + parent.paddingBottom, header.layoutParams.height))
        header.layout(0, 0, header.measuredWidth, header.measuredHeight)

        // The first row under the header's bottom edge; when it starts a new group, the header
        // moves up with it.
        var offset = 0f
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (child.bottom > header.bottom && child.top <= header.bottom) {
                val position = parent.getChildAdapterPosition(child)
                if (position != RecyclerView.NO_POSITION && position != topPosition && listener.isHeader(position)) {
                    // With a 60 px header and the next header row's top at 40 px, the offset is
                    // -20, so the sticky header is drawn 20 px higher.
                    offset = (child.top - header.height).toFloat()
                }
                break
            }
        }
        c.save()
        c.translate(0f, offset)
        header.draw(c)
        c.restore()
    }
}
