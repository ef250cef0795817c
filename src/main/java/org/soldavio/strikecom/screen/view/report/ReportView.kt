/*
 * Declares the screen contract for a report. It receives a nullable Report, a date range, and
 * country options with the ids already selected.
 */
package org.soldavio.strikecom.screen.view.report

import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.net.response.report.Report
import org.soldavio.strikecom.screen.view.base.BaseView

interface ReportView: BaseView {
    fun setData(report: Report?)
    fun setDate(start: Long, end: Long)
    fun setCountry(countries: List<FieldItem>, ids: List<Long>)
}
