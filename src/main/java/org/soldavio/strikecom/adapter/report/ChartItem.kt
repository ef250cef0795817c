package org.soldavio.strikecom.adapter.report

import com.github.mikephil.charting.data.PieEntry
import org.soldavio.strikecom.net.response.report.ReportBase
import org.soldavio.strikecom.net.response.report.ReportItem

/**
 * Основной объект диаграммы
 */
data class ChartItem(
    val title: String,
    val listPie: List<PieEntry> = listOf(),
    val listReport: List<ReportBase> = listOf(),
    val selectedList: List<ReportItem> = listOf(),
    val isHole: Boolean = false,
    val charType: CharType
)
