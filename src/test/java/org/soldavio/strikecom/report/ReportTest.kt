/*
 * Robolectric tests of the report screen reached from MainActivity's report button. They cover
 * four tabs of charts named from the lookup lists, reloads after changing countries or the date
 * range, and the label shown when an id has no lookup entry. openReport signs in, opens the screen
 * and returns the ReportFragment's view. charts visits all four tabs and turns every chart item
 * into a "title [names]" string, so whole sets can be checked at once. Sign-in, view lookup, date
 * picking and posting to the server come from the map package's helpers.
 */
package org.soldavio.strikecom.report

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.data.BarDataSet
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.MainActivity
import org.soldavio.strikecom.adapter.report.ItemFormatter
import org.soldavio.strikecom.adapter.report.ReportAdapter
import org.soldavio.strikecom.map.day
import org.soldavio.strikecom.map.find
import org.soldavio.strikecom.map.pickDate
import org.soldavio.strikecom.map.post
import org.soldavio.strikecom.map.signIn
import org.soldavio.strikecom.screen.fragment.report.ReportFragment
import org.soldavio.strikecom.waitFor

@RunWith(RobolectricTestRunner::class)
class ReportTest {
    @get:Rule
    val server = ServerRule()

    /**
     * Signs in first, then opens the report screen from the main activity.
     */
    private fun openReport(): View {
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnReport)!!.performClick()
        // The fragment transaction runs after the click, so the test waits until the container
        // holds a ReportFragment with a view.
        waitFor { (activity.supportFragmentManager.findFragmentById(R.id.container) as? ReportFragment)?.view != null }
        return activity.supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
    }

    /** Every chart of the four tabs as "title: names" (report lists, pie labels, groups with their inner names). */
    private fun charts(screen: View): Set<String> {
        val pager = screen.find<ViewPager>(R.id.vpMain)
        val found = mutableSetOf<String>()
        for (tab in 0 until 4) {
            // Selecting a tab and idling the main looper lets the pager attach that tab's pages
            // before they are read.
            pager.currentItem = tab
            shadowOf(Looper.getMainLooper()).idle()
            // Every attached page is read, including neighbours the pager keeps alive, so the same
            // item can be seen twice; the set drops those repeats.
            for (page in 0 until pager.childCount) {
                val adapter = (pager.getChildAt(page) as RecyclerView).adapter as ReportAdapter
                for (i in 0 until adapter.itemCount) adapter.getItem(i).run {
                    // Joins the three name sources. A selectedList entry named Education whose
                    // countBy holds three results becomes "Education [Demands met, Partly met, Not
                    // met]".
                    val names = listReport.map { it.name } + listPie.map { it.label } +
                        selectedList.map { "${it.name} ${it.countBy.map { b -> b.name }}" }
                    // Names are sorted by their string form because a name can be null, so the
                    // data's order does not matter.
                    found.add("$title ${names.sortedBy { it.toString() }}")
                }
            }
        }
        return found
    }

    @Test
    fun fourTabsOfChartsNamedFromTheLookupListsReloadOnCountryAndDateChanges() {
        val screen = openReport()
        val pager = screen.find<ViewPager>(R.id.vpMain)
        // Waits until the pager has its four pages and has attached at least one.
        waitFor { pager.adapter?.count == 4 && pager.childCount > 0 }
        val tabs = screen.find<TabLayout>(R.id.tlMain)
        assertEquals(listOf("Territory", "Industry", "Reason", "Type"), (0 until 4).map { tabs.getTabAt(it)!!.text.toString() })
        // The last 365 days: conflicts 3 (teachers, Russia) and 4 (miners, Kazakhstan), all chosen countries.
        val charts = charts(screen)
        assertTrue(charts.toString(), charts.containsAll(listOf(
            "Конфликтов по странам: [Kazakhstan, Russia]",
            "Кол-во конфликтов в РФ по округам: [Уральский]",
            "Отраслевая характеристика конфликтов: [Education, Mining]",
            "По отрасли и результату: [Education [Demands met, Partly met, Not met], Mining [Demands met, Partly met, Not met]]",
            "Причинная характеристика конфликтов: [Layoffs, Wage arrears]",
            "Education [Wage arrears]", "Mining [Layoffs]",
            "Формы конфликтов: [Hunger strike, Strike threat]",
            "По типу и результату: [Hunger strike [Demands met, Partly met, Not met], Strike threat [Demands met, Partly met, Not met]]",
            "Education [Strike threat]", "Mining [Hunger strike]")))
        // The chart shows the names through its axis labels.
        pager.currentItem = 0
        shadowOf(Looper.getMainLooper()).idle()
        // Flattens the view tree depth-first, so charts nested at any level can be found.
        fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
        // A chart is identified by the txtTitle text of its parent layout.
        val chart = all(pager).filterIsInstance<HorizontalBarChart>()
            .first { (it.parent as View).find<TextView>(R.id.txtTitle).text == "Конфликтов по странам:" }
        // The chart's formatter maps x positions 0 and 1 to the country names; the set ignores
        // which one comes first.
        assertEquals(setOf("Kazakhstan", "Russia"), (0..1).map { chart.xAxis.valueFormatter.getFormattedValue(it.toFloat()) }.toSet())
        // The stacked bars name every result, and each bar's segment (both conflicts "not met") sits under its name.
        pager.currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        // Exact specs, 1080 px wide and tall enough that no chart on the page is cut off by
        // height.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        pager.layout(0, 0, 1080, 20000) // every chart of the page bound
        val stacked = all(pager).filterIsInstance<BarChart>()
            .first { (it.parent as View).find<TextView>(R.id.txtTitle).text == "По отрасли и результату:" }.data.getDataSetByIndex(0) as BarDataSet
        // Each stack segment is named by a result, in the order shown.
        assertEquals(listOf("Demands met", "Partly met", "Not met"), stacked.stackLabels.toList())
        // y values per bar in stack order: both bars read 0 met, 0 partly met, 1 not met.
        assertEquals(listOf(listOf(0f, 0f, 1f), listOf(0f, 0f, 1f)), stacked.values.map { it.yVals.toList() })

        // Countries: Kazakhstan off, then apply.
        val countries = screen.find<RecyclerView>(R.id.rvMain)
        // Three countries are listed; tapping Kazakhstan deselects it.
        waitFor { countries.childCount == 3 }
        (0 until 3).map { countries.getChildAt(it) as TextView }.first { it.text == "Kazakhstan" }.performClick()
        // tabSearch applies the new filter and reloads the charts.
        screen.find<View>(R.id.tabSearch).performClick()
        // The reload is asynchronous, so all tabs are re-read until Russia stands alone.
        waitFor { charts(screen).contains("Конфликтов по странам: [Russia]") }

        // Dates: an end in April 2025 moves the start a year back; apply: the Moscow transport conflicts 1 and 2.
        screen.find<View>(R.id.tabEnd).performClick()
        pickDate(day(2025, 4, 15))
        // The start is shown as dd.MM.yy: 15.04.24, one year before the chosen end of 15.04.25.
        assertTrue(screen.find<TextView>(R.id.tabStart).text.contains("15.04.24"))
        screen.find<View>(R.id.tabSearch).performClick()
        waitFor { charts(screen).contains("Отраслевая характеристика конфликтов: [Transport]") }
    }

    @Test
    fun idsMissingFromTheLookupListsShowAsNotGiven() {
        // Industry 99 and result 77 have no entries in the lookup lists.
        server.post("conflicts", """{"titleRu": "Неизвестная отрасль", "latitude": 55.75, "longitude": 37.61,
            "industryId": 99, "conflictResultId": 77}""")
        val screen = openReport()
        val pager = screen.find<ViewPager>(R.id.vpMain)
        waitFor { pager.adapter?.count == 4 && pager.childCount > 0 }
        pager.currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        val industry = (0 until pager.childCount).map { (pager.getChildAt(it) as RecyclerView).adapter as ReportAdapter }
            .flatMap { a -> (0 until a.itemCount).map { a.getItem(it) } }
            .first { it.title == "Отраслевая характеристика конфликтов:" }
        // The entry is found by serverId, since its name is null.
        val unknown = industry.listReport.indexOfFirst { it.serverId == 99L }
        assertEquals(null, industry.listReport[unknown].name)
        // ItemFormatter turns an axis position into its entry's name, and shows "Не указано" where
        // the name is null.
        assertEquals("Не указано", ItemFormatter(industry.listReport).getFormattedValue(unknown.toFloat()))
    }
}
