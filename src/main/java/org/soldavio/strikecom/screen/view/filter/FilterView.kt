/*
 * Declares the screen contract for a list filter. The caller supplies the date range, a nullable
 * kind, radius settings, tags, and three option lists, each paired with a setter for its selected
 * ids.
 */
package org.soldavio.strikecom.screen.view.filter

import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.screen.view.base.BaseView

interface FilterView: BaseView {
    fun onSaved()
    /**
     * The enable flag comes in the same call as the dates, so the range is filled and switched on
     * or off together.
     */
    fun setDate(start: Long, end: Long, enable: Boolean)
    fun setKind(data: Boolean?)
    fun setRadius(data: Boolean, radius: Int, lat: Double?, lng: Double?)
    fun setTags(data: List<String>)
    fun setTypes(data: List<FieldItem>)
    fun setIndustries(data: List<FieldItem>)
    fun setStatuses(data: List<FieldItem>)
    fun setTypesSelec(data: List<Long>)
    fun setIndustriesSelec(data: List<Long>)
    fun setStatusesSel(data: List<Long>)
    fun setContent(data: String?)
}
