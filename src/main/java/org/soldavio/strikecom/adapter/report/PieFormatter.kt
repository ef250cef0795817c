/*
 * Builds pie slice labels that show the truncated slice value plus a percentage read from the
 * entry's data field.
 */
package org.soldavio.strikecom.adapter.report

import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter

/**
 * Форматирование данных круговой диаграммы
 */
class PieFormatter: PercentFormatter(){
    override fun getFormattedValue(value: Float): String {
        return "${value.toInt()}"
    }

    override fun getPieLabel(value: Float, pieEntry: PieEntry?): String {
        // Missing or non-Float data falls back to 0%.
        val realValue = pieEntry?.data as? Float
        return "${getFormattedValue(value)} [${mFormat.format(realValue?.toDouble() ?: 0)}%]"
    }
}
