/*
 * Maps chart axis values to report names, treating each value as a list index.
 */
package org.soldavio.strikecom.adapter.report

import com.github.mikephil.charting.formatter.ValueFormatter
import org.soldavio.strikecom.net.response.report.ReportBase

/**
 * Форматирование заголовков
 */
class ItemFormatter(private val items: List<ReportBase>) : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        // 2.7 truncates to index 2; out-of-range indexes give null.
        val result = items.getOrNull(value.toInt())
        return result?.name ?: "Не указано"
    }
}
