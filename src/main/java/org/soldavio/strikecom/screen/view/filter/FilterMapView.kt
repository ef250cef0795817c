/*
 * Declares the screen contract for a map filter. It receives a date range, an optional radius, and
 * result and cause options with their selected ids.
 */
package org.soldavio.strikecom.screen.view.filter

import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.screen.view.base.BaseView

interface FilterMapView: BaseView {
    fun onSaved()
    fun setDate(start: Long, end: Long)
    fun setRadius(radius: Int?)
    fun setResults(data: List<FieldItem>)
    fun setCauses(data: List<FieldItem>)
    fun setResultSel(data: List<Long>)
    fun setCauseSel(data: List<Long>)

    /**
     * Both coordinates are nullable, so an address can arrive without a position.
     */
    fun initAddress(lat: Double?, lng: Double?)
}
