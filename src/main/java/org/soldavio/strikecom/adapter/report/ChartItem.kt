package org.soldavio.strikecom.adapter.report

import com.github.mikephil.charting.data.PieEntry
import org.soldavio.strikecom.net.response.report.ReportBase
import org.soldavio.strikecom.net.response.report.ReportItem

/**
 * Основной объект диаграммы
 */
data class ChartItem(
    val title: String,
    val pieList: List<PieEntry> = listOf(),
    val rBaseList: List<ReportBase> = listOf(),
    val rItemList: List<ReportItem> = listOf(),
    val mode: Boolean = false,
    val type: CharType
)
