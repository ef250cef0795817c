/*
 * Shows a report screen whose presenter, obtained from Kodein with this fragment as its view,
 * pushes the country filter list, the report pages and the selected date range back through the
 * ReportView callbacks. Taps on the date tabs, the search tab and the country chips all go to that
 * presenter. The report itself is paged in a ViewPager that is linked to a tab layout.
 */
package org.soldavio.strikecom.screen.fragment.report

import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_reports.*
import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.adapter.base.OnItemClickListener
import org.soldavio.strikecom.adapter.filter.FilterAdapter
import org.soldavio.strikecom.adapter.report.ReportPageAdapter
import org.soldavio.strikecom.listener.BasePageChangeListener
import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.net.response.report.Report
import org.soldavio.strikecom.screen.fragment.base.BaseFragment
import org.soldavio.strikecom.screen.presenter.report.ReportPresenter
import org.soldavio.strikecom.screen.view.report.ReportView
import org.soldavio.strikecom.util.isNight

class ReportFragment : BaseFragment(), ReportView {

    override fun getLayout(): Int = R.layout.fragment_reports

    /**
     * Replaced with a new adapter on every setData call that has a report.
     */
    private var pageAdapter: ReportPageAdapter? = null
    /**
     * Kept in a field so the click listener can read the current selection when a chip is tapped.
     */
    private var adapter: FilterAdapter? = null

    /**
     * The presenter is set while the fragment is being built, so the lifecycle methods below can
     * cast and use it.
     */
    init {
        setPresenter(
                App.kodein.direct.instance<ReportView, ReportPresenter>(
                        arg = this))
    }

    override fun setCountry(data: List<FieldItem>, ids: List<Long>) {
        // Countries are sorted by name, so "Spain" and "France" show as France, Spain. The ids
        // passed in are marked as selected after the adapter is built. Each item click sends the
        // whole current selection to the presenter, or an empty list if there is no adapter.
        adapter = FilterAdapter(
                data.sortedBy { it.name }.toMutableList(),
                R.color.orange,
                R.drawable.bg_tag_cause,
                R.drawable.bg_tag_cause_border,
                object : OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        (presenter as ReportPresenter?)?.setCountries(adapter?.getIdsSelected() ?: ArrayList())
                    }
                }
        ).apply { setSelectedIds(ids) }
        // Written through ?., so nothing happens if the view is not created.
        rvMain?.adapter = adapter
    }

    override fun setData(report: Report?) {
        // With no host activity or no report, the pages already shown stay as they are.
        val activity = activity ?: return
        if (report == null) {
            return
        }

        pageAdapter = ReportPageAdapter(activity, report)
        vpMain?.adapter = pageAdapter
        // Keeps one page on each side of the visible page alive.
        vpMain?.offscreenPageLimit = 1
        // Linked after the adapter is set, so the tabs are built from the pages of the new
        // adapter.
        tlMain?.setupWithViewPager(vpMain)
    }

    override fun setDate(start: Long, end: Long) {
        // Both timestamps are formatted with the dd.MM.yy pattern in the default locale and put
        // into the "from" and "to" strings.
        tabStart?.text = getString(R.string.maps_from, SimpleDateFormat(TAG_DATE, Locale.getDefault()).format(start))
        tabEnd?.text = getString(R.string.maps_to, SimpleDateFormat(TAG_DATE, Locale.getDefault()).format(end))
    }

    override fun updateTheme() {
        super.updateTheme()
        // Unselected tabs are white at night and gray otherwise, and the selected tab uses the
        // primary colour. Without an activity the whole call is skipped.
        tlMain?.setTabTextColors(
                ContextCompat.getColor(activity ?: return, if (isNight()) R.color.white else R.color.gray_item),
                ContextCompat.getColor(activity ?: return, R.color.primary)
        )
    }

    override fun initListeners() {
        // true opens the dialog for the start date, and false opens it for the end date.
        tabStart?.setOnClickListener {
            (presenter as ReportPresenter?)?.openDateDialog(activity ?: return@setOnClickListener, true)
        }
        tabEnd?.setOnClickListener {
            (presenter as ReportPresenter?)?.openDateDialog(activity ?: return@setOnClickListener, false)
        }
        // The search tab tells the presenter to apply the chosen dates and countries.
        tabSearch?.setOnClickListener {
            (presenter as ReportPresenter?)?.saveChange()
        }
        vpMain?.addOnPageChangeListener(object : BasePageChangeListener {
            override fun onPageSelected(position: Int) {}
        })
    }

    companion object {
        private const val TAG_DATE = "dd.MM.yy"
    }
}
