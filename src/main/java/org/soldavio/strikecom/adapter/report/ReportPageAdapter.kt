/*
 * Builds the four pages of a report pager, each page being an inflated layout whose RecyclerView
 * lists charts drawn from one shared Report. When the pager asks for a page, its position is
 * turned into a Type, and that Type decides which Report fields become ChartItem entries. Those
 * entries are then handed to a ReportAdapter. Datasets that are empty, or that sum to zero, are
 * left out, so a page can show fewer charts or none. Page titles come from string resources keyed
 * by the same positions 0 to 3.
 */
package org.soldavio.strikecom.adapter.report

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.github.mikephil.charting.data.PieEntry
import org.soldavio.strikecom.R
import org.soldavio.strikecom.net.response.report.Report

/**
 * Reads the given Report every time a page is instantiated, so a recreated page reflects the
 * report's current contents.
 */
internal class ReportPageAdapter(private val context: Context, private val report: Report) :
    PagerAdapter() {
    /**
     * Fetched once in init from the context's system service and reused for every page inflation.
     */
    private val layoutInflater: LayoutInflater
    /**
     * Holds each inflated page keyed by its position, and a recreated page overwrites its earlier
     * entry.
     */
    private var views: SparseArray<View> = SparseArray()

    init {
        layoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }


    /**
     * Fixed at four pages, one per Type constant, matching the positions handled by getItem and
     * getPageTitle.
     */
    override fun getCount(): Int {
        return 4
    }

    /**
     * The pager matches a page view against the key returned by instantiateItem. Because that key
     * is the page view itself, the match is by identity.
     */
    override fun isViewFromObject(view: View, any: Any): Boolean {
        return view === any as RecyclerView
    }

    /**
     * Inflates a fresh page, picks the chart set for the page's Type and adds a chart only when
     * its data is present. Horizontal lists are sorted ascending by count, so the smallest value
     * comes first.
     */
    override fun instantiateItem(viewGroup: ViewGroup, position: Int): Any {
        var view =
            layoutInflater.inflate(R.layout.item_page_chart_bar, viewGroup, false)
        var type = getItem(position)

        var recycler: RecyclerView? = view.findViewById(R.id.recycler)

        var items: ArrayList<ChartItem> = arrayListOf()
        when (type) {
            Type.Territory -> {

                if (report.countByCountries.isNotEmpty()) {
                    items.add(
                        ChartItem(
                            title = "Конфликтов по странам:",
                            listReport = report.countByCountries.sortedBy { it.count },
                            charType = CharType.Horizontal,
                        )
                    )
                }

                // Total across all districts, used as the denominator for each slice's percentage.
                var sum = 0
                for (count in report.countByDistricts.values)
                    sum += count

                // Each slice carries its raw count, the district name as its label and its share
                // of the total as data. For counts 30 and 10 the sum is 40, so the first slice
                // gets 30 / 40 * 100 = 75.
                var countByDistricts = report.countByDistricts.entries.map { entry ->
                    PieEntry(
                        entry.value.toFloat(),
                        entry.key,
                        (entry.value.toFloat() / sum) * 100
                    )
                }

                if (countByDistricts.isNotEmpty()) {
                    items.add(
                        ChartItem(
                            title = "Кол-во конфликтов в РФ по округам:",
                            listPie = countByDistricts.sortedBy { it.value },
                            isHole = true,
                            charType = CharType.Pie,
                        )
                    )
                }

                // Unlike the district counts, these slices carry only the value and the label,
                // with no percentage attached.
                var specificCountByDistricts = report.specificCountByDistricts.map { entry ->
                    PieEntry(entry.value.toFloat(), entry.key)
                }

                if (specificCountByDistricts.isNotEmpty())
                    items.add(
                        ChartItem(
                            title = "Конфликтов на 1млн. жителей:",
                            listPie = specificCountByDistricts.sortedBy { it.value },
                            charType = CharType.Pie
                        )
                    )

            }
            Type.Industry -> {

                if (report.countByIndustries.isNotEmpty())
                    items.add(
                        ChartItem(
                            charType = CharType.Horizontal,
                            title = "Отраслевая характеристика конфликтов:",
                            listReport = report.countByIndustries.sortedBy { it.count },
                        )
                    )

                // Bar groups are ordered by the sum of their per-result counts, so the group with
                // the smallest total comes first.
                if (report.countByResultsByIndustries.isNotEmpty())
                    items.add(
                        ChartItem(
                            charType = CharType.Bar,
                            title = "По отрасли и результату:",
                            selectedList = report.countByResultsByIndustries.sortedBy { it.countBy.sumOf { it.count } },
                        )
                    )

            }
            Type.Reason -> {

                if (report.countByReasons.isNotEmpty())
                    items.add(
                        ChartItem(
                            charType = CharType.Horizontal,
                            title = "Причинная характеристика конфликтов:",
                            listReport = report.countByReasons.sortedBy { it.count },
                        )
                    )

                // Adds one pie per industry entry, and entries whose counts total zero are
                // skipped.
                for (reportBase in report.countByReasonsByIndustries) {

                    // c sums every sub-entry, including ones later dropped for a null or empty
                    // name, so slice percentages are shares of that full total. For counts 6 and 2
                    // plus an unnamed 2, c is 10 and the slices show 60 and 20 percent.
                    val c = reportBase.countBy.sumOf { it.count }
                    if (c > 0)
                        items.add(
                            ChartItem(
                                charType = CharType.Pie,
                                title = reportBase.name ?: "",
                                listPie = reportBase.countBy.filter { it.count > 0 && !it.name.isNullOrEmpty() }
                                    .sortedBy { it.count }.map { entry ->
                                        PieEntry(
                                            entry.count.toFloat(),
                                            entry.name,
                                            (entry.count.toFloat() / c) * 100
                                        )
                                    },
                                isHole = true,
                            )
                        )
                }

            }
            Type.Type -> {

                if (report.countByTypes.isNotEmpty())
                    items.add(
                        ChartItem(
                            title = "Формы конфликтов:",
                            listReport = report.countByTypes.sortedBy { it.count },
                            charType = CharType.Horizontal,
                        )
                    )

                if (report.countByResultsByTypes.isNotEmpty())
                    items.add(
                        ChartItem(
                            charType = CharType.Bar,
                            title = "По типу и результату:",
                            selectedList = report.countByResultsByTypes.sortedBy { it.countBy.sumOf { it.count } },
                        )
                    )

                // Uses the same per-entry pie construction as the reason page, applied to the
                // type-by-industry breakdown.
                for (reportBase in report.countByTypesByIndustries) {
                    val c = reportBase.countBy.sumOf { it.count }
                    if (c > 0)
                        items.add(
                            ChartItem(
                                charType = CharType.Pie,
                                title = reportBase.name ?: "",
                                listPie = reportBase.countBy.filter { it.count > 0 && !it.name.isNullOrEmpty() }
                                    .sortedBy { it.count }.map { entry ->
                                        PieEntry(
                                            entry.count.toFloat(),
                                            entry.name,
                                            (entry.count.toFloat() / c) * 100
                                        )
                                    },
                                isHole = true,
                            )
                        )
                }


            }
        }

        // Because the lookup is nullable, a layout lacking this id leaves the page with no adapter
        // and no charts.
        recycler?.adapter = ReportAdapter(items)
        // Stores the page under its position, replacing any view kept from an earlier
        // instantiation.
        views.put(position, view)
        // The pager expects instantiateItem to attach the page to the container itself before
        // returning it as the key.
        viewGroup.addView(view)

        return view

    }

    /**
     * Detaches the page view that instantiateItem returned as its key. The entry in views is left
     * in place.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as RecyclerView)
    }

    /**
     * Positions outside 0 to 3 keep the default first title.
     */
    override fun getPageTitle(position: Int): String {
        var resId = R.string.report_1_title
        when (position) {

            0 -> {
                resId = R.string.report_1_title
            }

            1 -> {
                resId = R.string.report_2_title
            }

            2 -> {
                resId = R.string.report_3_title
            }

            3 -> {
                resId = R.string.report_4_title
            }
        }
        return context.getString(resId)
    }

    /**
     * Uses the same title mapping as getPageTitle, but is keyed by Type and returns the resource
     * id rather than the resolved string.
     */
    private fun getTitle(type: Type): Int {
        var resId = R.string.report_1_title
        when (type) {

            Type.Territory -> {
                resId = R.string.report_1_title
            }

            Type.Industry -> {
                resId = R.string.report_2_title
            }

            Type.Reason -> {
                resId = R.string.report_3_title
            }

            Type.Type -> {
                resId = R.string.report_4_title
            }
        }
        return resId
    }

    /**
     * Maps a pager position to its category, and any position outside 0 to 3 falls back to
     * Territory.
     */
    fun getItem(position: Int): Type {
        var type = Type.Territory

        when (position) {
            0 -> {
                type = Type.Territory
            }

            1 -> {
                type = Type.Industry
            }

            2 -> {
                type = Type.Reason
            }

            3 -> {
                type = Type.Type
            }
        }
        return type
    }
}
