/*
 * Renders a list of report charts in a RecyclerView, giving each ChartItem a pie, stacked bar or
 * horizontal bar row according to its charType. getItemViewType returns the row's layout resource,
 * onCreateViewHolder inflates that layout and picks the matching holder, and onBindViewHolder
 * casts the holder back by the same charType, so the three when blocks must stay in step. Each
 * holder sets the title text and colour, hides its chart when the data list is null or empty, and
 * otherwise styles the MPAndroidChart view before attaching data. The colour palettes are built
 * lazily once per adapter and shared by every row, while text colours follow isNight() at each
 * bind.
 */
package org.soldavio.strikecom.adapter.report

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter
import com.github.mikephil.charting.utils.ColorTemplate
import com.github.mikephil.charting.utils.MPPointF
import org.soldavio.strikecom.R
import org.soldavio.strikecom.adapter.base.BaseSupportAdapter
import org.soldavio.strikecom.adapter.base.OnItemClickListener
import org.soldavio.strikecom.net.response.report.ReportBase
import org.soldavio.strikecom.net.response.report.ReportItem
import org.soldavio.strikecom.util.isNight

/**
 * Rows are not clickable: the base adapter gets a listener whose onItemClick does nothing.
 */
class ReportAdapter(data: MutableList<ChartItem>)
    : BaseSupportAdapter<ChartItem>(data, object : OnItemClickListener {
    override fun onItemClick(position: Int) {}
}) {

    // Palette for pie slices and horizontal bars. It joins the library's Vordiplom, Joyful,
    // Colorful, Liberty and Pastel templates in that order, then adds holo blue. It is built on
    // first access and reused by every row, and the library cycles through it when there are more
    // entries than colours.
    private val colorsForChart by lazy {
        mutableListOf<Int>().apply {
            addAll(ColorTemplate.VORDIPLOM_COLORS.toList())
            addAll(ColorTemplate.JOYFUL_COLORS.toList())
            addAll(ColorTemplate.COLORFUL_COLORS.toList())
            addAll(ColorTemplate.LIBERTY_COLORS.toList())
            addAll(ColorTemplate.PASTEL_COLORS.toList())
            add(ColorTemplate.getHoloBlue())
        }.toList()
    }

    // Palette for stacked bars, holding only the first four Joyful colours. Stack segments take
    // colours by position, so with five stacks the fifth segment reuses the first colour.
    private val colorsByBar by lazy {
        mutableListOf<Int>().apply {
            addAll(ColorTemplate.JOYFUL_COLORS.toList().subList(0, 4))
        }
    }

    // The layout resource id doubles as the view type, which lets onCreateViewHolder inflate
    // viewType directly. Any charType other than the three listed falls back to the bar layout.
    override fun getItemViewType(position: Int): Int {
        return when (getItem(position).charType) {
            CharType.Pie -> R.layout.item_pie_chart
            CharType.Bar -> R.layout.item_bar_chart
            CharType.Horizontal -> R.layout.item_hor_bar_chart
            else -> R.layout.item_bar_chart
        }
    }

    // Each cast relies on getItemViewType having mapped the same charType to the layout that
    // onCreateViewHolder turns into that holder class.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val chart = getItem(position)
        when (chart.charType) {
            CharType.Bar -> (holder as BarViewHolder).bind(chart, colorsByBar)
            CharType.Pie -> (holder as PieViewHolder).bind(chart, colorsForChart)
            CharType.Horizontal -> (holder as HorBarViewHolder).bind(chart, colorsForChart)
            else -> {}
        }
    }

    // An unrecognised layout id gets a BarViewHolder, which matches the bar-layout fallback in
    // getItemViewType.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return when (viewType) {
            R.layout.item_bar_chart -> BarViewHolder(v)
            R.layout.item_pie_chart -> PieViewHolder(v)
            R.layout.item_hor_bar_chart -> HorBarViewHolder(v)
            else -> BarViewHolder(v)
        }
    }

    // Binds a ChartItem's listPie entries into a donut-style pie chart under the item's title.
    class PieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(model: ChartItem, colorsForChart: List<Int>) {
            itemView.findViewById<TextView>(R.id.txtTitle)?.text = model.title
            itemView.findViewById<TextView>(R.id.txtTitle)?.setTextColor(
                ContextCompat.getColor(
                    itemView.context ?: return,
                    if (isNight()) R.color.white else R.color.gray_item
                )
            )
            initPieChart(itemView.findViewById(R.id.pieMain), model.title, model.listPie, model.isHole, colorsForChart)
        }

        private fun initPieChart(
            chart: PieChart?,
            title: String?,
            data: List<PieEntry>?,
            isPercent: Boolean,
            colors: List<Int>
        ) {
            // A null or empty list hides the chart and skips all configuration, so a row with no
            // data does not show the slices of the item it was previously bound to.
            if (data.isNullOrEmpty()) {
                chart?.visibility = View.GONE
                return
            } else {
                chart?.visibility = View.VISIBLE
            }

            // Values stay raw instead of being converted to shares of the total, so any percent
            // look comes only from the formatter chosen below.
            chart?.setUsePercentValues(false)
            chart?.description?.isEnabled = false
            chart?.setExtraOffsets(5f, 5f, 5f, 5f)

            chart?.dragDecelerationFrictionCoef = 0.95f

            // The hole has a radius of 18 and the transparent ring a radius of 20, both as percent
            // of the pie radius. Because both are transparent, the pie renders as a donut.
            chart?.isDrawHoleEnabled = true
            chart?.setHoleColor(Color.TRANSPARENT)

            chart?.setTransparentCircleColor(Color.TRANSPARENT)
            chart?.setTransparentCircleAlpha(15)

            chart?.holeRadius = 18f
            chart?.transparentCircleRadius = 20f

            chart?.setDrawCenterText(true)

            chart?.rotationAngle = 0f
            chart?.isRotationEnabled = true
            chart?.isHighlightPerTapEnabled = true

            val l = chart?.legend
            l?.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
            l?.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
            l?.orientation = Legend.LegendOrientation.VERTICAL
            l?.setDrawInside(false)
            l?.xEntrySpace = 7f
            l?.yEntrySpace = 0f
            l?.yOffset = 0f
            // The legend is configured but then disabled, so slices are identified only by their
            // entry labels.
            l?.isEnabled = false

            chart?.setEntryLabelColor(
                ContextCompat.getColor(
                    chart?.context ?: return,
                    if (isNight()) R.color.black else R.color.black
                )
            )

            chart?.setEntryLabelTextSize(8f)

            // The Y animation replays on every bind, including when a row is recycled.
            chart?.animateY(1000, Easing.EaseInOutQuad)

            // The title doubles as the data-set label.
            val dataSet = PieDataSet(data, title)

            dataSet.setDrawIcons(false)

            dataSet.sliceSpace = 3f
            dataSet.iconsOffset = MPPointF(0f, 40f)
            dataSet.selectionShift = 5f

            dataSet.colors = colors

            // This shadows the data parameter. From here on, data is the PieData built from the
            // entries.
            val data = PieData(dataSet)
            data.setValueFormatter(if (isPercent) PieFormatter() else PercentFormatter())
            data.setValueTextSize(12f)
            data.setValueTextColor(
                ContextCompat.getColor(
                    chart?.context ?: return,
                    if (isNight()) R.color.black else R.color.black
                )
            )

            chart?.data = data
            // Clearing highlights keeps a slice tapped on a previously bound item from staying
            // selected.
            chart?.highlightValues(null)

            chart?.invalidate()

        }

    }

    // Binds selectedList as a stacked bar chart, with one bar per ReportItem stacked by its
    // countBy entries and coloured from colorsByBar.
    class BarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(model: ChartItem, colorsByBar: List<Int>) {
            itemView.findViewById<TextView>(R.id.txtTitle)?.text = model.title
            itemView.findViewById<TextView>(R.id.txtTitle)?.setTextColor(
                ContextCompat.getColor(
                    itemView.context ?: return,
                    if (isNight()) R.color.white else R.color.gray_item
                )
            )
            initBarChart(itemView.findViewById(R.id.barMain), model.selectedList, colorsByBar)
        }

        private fun initBarChart(
            chart: BarChart?,
            data: List<ReportItem>?,
            colorsByBar: List<Int>
        ) {
            // A null or empty list hides the chart. Every later step, including data.first(),
            // relies on at least one item being present.
            if (data.isNullOrEmpty()) {
                chart?.visibility = View.GONE
                return
            } else {
                chart?.visibility = View.VISIBLE
            }

            chart?.setDrawBarShadow(false)
            chart?.setDrawGridBackground(false)
            chart?.setDrawValueAboveBar(true)
            chart?.setPinchZoom(true)
            chart?.description?.isEnabled = false

            chart?.axisLeft?.let {
                it.axisMinimum = 0f
                it.setLabelCount(40)
                it.setTextColor(
                    ContextCompat.getColor(
                        chart?.context ?: return,
                        if (isNight()) R.color.white else R.color.black
                    )
                )
            }

            chart?.axisRight?.isEnabled = false

            // The X axis sits on top, with tiny text rotated 90 degrees and one label requested
            // per item.
            chart?.xAxis?.let {
                it.position = XAxis.XAxisPosition.TOP
                it.axisMinimum = 0f
                it.setTextColor(
                    ContextCompat.getColor(
                        chart?.context ?: return,
                        if (isNight()) R.color.white else R.color.gray_item
                    )
                )
                it.textSize = 4f
                it.labelRotationAngle = 90f
                it.setLabelCount(data.size)
                // The formatter receives one ReportBase per item, carrying its serverId, name and
                // the sum of its countBy counts. For example, counts of 2 and 5 give a summary
                // count of 7.
                val values = arrayListOf<ReportBase>()
                data.forEach {
                    values.add(ReportBase().apply {
                        serverId = it.serverId
                        name = it.name
                        count = it.countBy.sumOf { it.count }
                    })
                }
                it.valueFormatter = ItemFormatter(values)
            }

            // Unlike the other two charts, this chart shows its legend, and the legend lists the
            // stack labels.
            chart?.legend?.let {
                it.isEnabled = true
                it.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
                it.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
                it.orientation = Legend.LegendOrientation.VERTICAL
                it.setDrawInside(false)

                it.setTextColor(
                    ContextCompat.getColor(
                        chart?.context ?: return,
                        if (isNight()) R.color.white else R.color.black
                    )
                )
                it.textSize = 10f
            }

            // Stack labels follow the server-id order of the first item's counts
            val labels = data.first().countBy.sortedBy { it.serverId ?: 0L }.map { it.name ?: "Не известен" }

            // Each bar's x is the item's index in data, and its stacked y values are its countBy
            // counts sorted by serverId, with a null id sorting as 0. Counts at ids 3 and 1 become
            // [count at 1, count at 3]. Segments line up with the labels only when each item has
            // the same ids as the first.
            val values = arrayListOf<BarEntry>()
            data.forEach {
                values.add(BarEntry(data.indexOf(it).toFloat(), it.countBy.sortedBy { it.serverId ?: 0L }.map { it.count.toFloat() }.toFloatArray()))
            }

            // On a recycled chart only values, colors and stack labels are replaced, and text
            // styling from the first build stays. The data is notified before the chart so axis
            // ranges are recomputed from the new values.
            if (chart?.data != null && chart.data.dataSetCount > 0) {
                // The first data set of the already attached data is reused and refilled in place.
                val set1 = chart?.data?.getDataSetByIndex(0) as BarDataSet
                set1.values = values
                set1.colors = colorsByBar
                set1.stackLabels = labels.toTypedArray()
                chart?.data?.notifyDataChanged()
                chart?.notifyDataSetChanged()
            } else {
                // The set label is empty, so the legend names only the stack labels.
                val set = BarDataSet(values, "")

                set.setDrawIcons(false)
                set.valueTextSize = 10f
                set.colors = colorsByBar
                set.stackLabels = labels.toTypedArray()

                val bardata = BarData(set)
                bardata.setValueTextSize(10f)
                bardata.setValueTextColor(
                    ContextCompat.getColor(
                        chart?.context ?: return,
                        if (isNight()) R.color.white else R.color.black
                    )
                )
                chart?.data = bardata
            }

            // Redraws with whichever data path ran above.
            chart?.invalidate()

        }


    }

    // Binds listReport as horizontal bars, one per ReportBase, with the item's title as the
    // data-set label.
    class HorBarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(model: ChartItem, colorsForChart: List<Int>) {
            itemView.findViewById<TextView>(R.id.txtTitle)?.text = model.title
            itemView.findViewById<TextView>(R.id.txtTitle)?.setTextColor(
                ContextCompat.getColor(
                    itemView.context ?: return,
                    if (isNight()) R.color.white else R.color.gray_item
                )
            )
            initHorizontalBarChart(itemView.findViewById(R.id.horBarMain), model.title, model.listReport, model.isHole, colorsForChart)
        }

        /**
         * isFloat receives model.isHole. When it is true, counts are divided by 100.
         */
        private fun initHorizontalBarChart(
            chart: HorizontalBarChart?,
            title: String?,
            data: List<ReportBase>?,
            isFloat: Boolean,
            colors: List<Int>
        ) {
            if (data.isNullOrEmpty()) {
                chart?.visibility = View.GONE
                return
            } else {
                chart?.visibility = View.VISIBLE
            }

            chart?.setDrawBarShadow(false)
            chart?.setDrawGridBackground(false)

            chart?.setDrawValueAboveBar(true)
            chart?.description?.isEnabled = false

            chart?.xAxis?.let {
                it.setDrawAxisLine(false)
                it.setDrawGridLines(false)
                it.axisMinimum = 0f
                it.setTextColor(
                    ContextCompat.getColor(
                        chart?.context ?: return,
                        if (isNight()) R.color.white else R.color.gray_item
                    )
                )
                it.textSize = 8f
                // This requests data.size - 1 labels without forcing them. With 5 items the axis
                // asks for 4 labels, and the library may adjust the count and placement.
                it.setLabelCount(data.size - 1, false)

                // The ReportBase list goes straight to ItemFormatter, whereas the stacked chart
                // first builds summaries.
                it.valueFormatter = ItemFormatter(data)

            }

            chart?.axisLeft?.let {
                it.setDrawAxisLine(false)
                it.setDrawGridLines(false)
                it.axisMinimum = 0f
                it.setTextColor(
                    ContextCompat.getColor(
                        chart?.context ?: return,
                        if (isNight()) R.color.white else R.color.black
                    )
                )
            }

            chart?.isFitBars = false
            // The animation replays on every bind, and the legend stays hidden because each bar is
            // named by its axis label.
            chart?.animateY(700)
            chart?.legend?.isEnabled = false

            val values = arrayListOf<BarEntry>()
            data.forEach {
                // With isFloat true, a count of 1250 is plotted as 12.5; otherwise it stays 1250.
                // The x value is the item's position in data.
                values.add(BarEntry(data.indexOf(it).toFloat(), if (isFloat) it.count.toFloat()/100f else it.count.toFloat()))
            }

            // On a recycled chart only values and colours are swapped in place. The data-set label
            // keeps the title the chart was first built with.
            if (chart?.data != null && chart.data.dataSetCount > 0) {
                val set1 = chart?.data?.getDataSetByIndex(0) as BarDataSet
                set1.values = values
                set1.colors = colors
                chart?.data?.notifyDataChanged()
                chart?.notifyDataSetChanged()
            } else {
                // A fresh chart gets a single set labelled with the title, and the set's colours
                // cycle through colorsForChart bar by bar.
                val set = BarDataSet(values, title)

                set.setDrawIcons(false)
                set.colors = colors

                val bardata = BarData(set)
                bardata.setValueTextSize(10f)
                bardata.setValueTextColor(
                    ContextCompat.getColor(
                        chart?.context ?: return,
                        if (isNight()) R.color.white else R.color.black
                    )
                )
                chart?.data = bardata
            }

            chart?.invalidate()

        }

    }

}
