/*
 * Drives the report screen: it sets a default date window of the last 365 days, waits for the
 * field tables to load, selects every country and then requests the report for that window and
 * selection. Field tables map server ids to FieldItem entries. When a report arrives, each count
 * entry, including the nested breakdowns, gets its name from the matching table before the report
 * goes to the view. Date pickers replace the start or end date, set it to a day boundary and clamp
 * the range before showing it. saveChange requests the report again with the current dates and
 * countries.
 */
package org.soldavio.strikecom.screen.presenter.report

import android.content.Context
import android.os.Bundle
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.soldavio.strikecom.net.manager.report.ReportManager
import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.net.response.report.Report
import org.soldavio.strikecom.screen.presenter.base.BasePresenter
import org.soldavio.strikecom.screen.view.report.ReportView
import org.soldavio.strikecom.util.DialogUtil
import org.soldavio.strikecom.util.Setting

class ReportPresenter(view: ReportView) : BasePresenter(view), ReportManager.LoadListener {

    companion object {
        /**
         * Day offset added to today to get the default start date, so the first window covers the
         * 365 days up to now.
         */
        private const val DEFAULT_REPORT_YEAR: Int = -365
    }

    /**
     * Country ids sent with every report request; onFieldsLoaded adds all loaded countries, and
     * setCountries replaces the whole list.
     */
    private val countriesIds: ArrayList<Long> = ArrayList()

    /**
     * Set first in initDateDefault; firstLoad reads both dates, so it must not run before
     * initData.
     */
    private lateinit var dateStart: Calendar
    private lateinit var dateEnd: Calendar

    init {
        netManager = ReportManager(api, this)
    }

    override fun initData(context: Context, bundle: Bundle?, arguments: Bundle?) {
        // Dates are set before the field load starts, because the load ends in onFieldsLoaded,
        // which calls firstLoad.
        initDateDefault()
        loadFields()
    }

    override fun firstLoad() {
        // The request takes seconds, so milliseconds are divided and truncated, e.g. 1700000000999
        // ms becomes 1700000000.
        val dateStartLong = dateStart.timeInMillis / 1000
        val dateEndLong = dateEnd.timeInMillis / 1000
        // The disposable is registered with the base presenter so the request can be disposed
        // along with it.
        val disposable = (netManager as ReportManager).getReport(dateStartLong, dateEndLong, countriesIds, setting.authToken, setting.getCode())
        addDisposable(disposable)
    }

    /**
     * A null report still reaches setData as null; a serverId missing from its table leaves that
     * entry's name null.
     */
    override fun onLoad(data: Report?) {
        data?.countByCountries?.forEach {
            it.name = getCountries()?.get(it.serverId)?.name
        }

        data?.countByIndustries?.forEach {
            it.name = getIndustries()?.get(it.serverId)?.name
        }

        data?.countByReasons?.forEach {
            it.name = getReasons()?.get(it.serverId)?.name
        }

        data?.countByResults?.forEach {
            it.name = getResults()?.get(it.serverId)?.name
        }

        data?.countByTypes?.forEach {
            it.name = getTypesTable()?.get(it.serverId)?.name
        }

        // Nested breakdowns get two lookups: the outer entry by industry or type, and its countBy
        // entries by result, type or reason.
        data?.countByResultsByIndustries?.forEach { dRbI ->
            dRbI.name = getIndustries()?.get(dRbI.serverId)?.name
            dRbI.countBy.forEach {
                it.name = getResults()?.get(it.serverId)?.name
            }
        }

        data?.countByResultsByTypes?.forEach { dRbT ->
            dRbT.name = getTypesTable()?.get(dRbT.serverId)?.name
            dRbT.countBy.forEach {
                it.name = getResults()?.get(it.serverId)?.name
            }
        }

        data?.countByTypesByIndustries?.forEach { dTbI ->
            dTbI.name = getIndustries()?.get(dTbI.serverId)?.name
            dTbI.countBy.forEach {
                it.name = getTypesTable()?.get(it.serverId)?.name
            }
        }

        data?.countByReasonsByIndustries?.forEach { dRebI ->
            dRebI.name = getIndustries()?.get(dRebI.serverId)?.name
            dRebI.countBy.forEach {
                it.name = getReasons()?.get(it.serverId)?.name
            }
        }

        (getView() as ReportView?)?.setData(data)
    }

    override fun onFieldsLoaded() {
        // If the table is absent, the list is empty, so no country ids are sent.
        val listCountries = getCountries()?.values?.toList() ?: emptyList()
        countriesIds.addAll(listCountries.map { it.id })
        (getView() as ReportView?)?.setCountry(listCountries, countriesIds)

        // The first report is requested only here, once the tables exist for the name lookups in
        // onLoad.
        firstLoad()
    }

    private fun initDateDefault() {
        dateEnd = Calendar.getInstance()
        dateStart = Calendar.getInstance()
        dateStart.add(Calendar.DAY_OF_YEAR, DEFAULT_REPORT_YEAR)
        (getView() as ReportView?)?.setDate(dateStart.timeInMillis, dateEnd.timeInMillis)
    }

    /**
     * Requests again with whatever dates and countries are currently held.
     */
    fun saveChange() {
        firstLoad()
    }

    /**
     * Only stores the selection; no request is made until saveChange.
     */
    fun setCountries(ids: List<Long>) {
        countriesIds.clear()
        countriesIds.addAll(ids)
    }

    /**
     * isStartEnd true edits the start date, whose latest choice is yesterday; the end date can go
     * up to now.
     */
    fun openDateDialog(context: Context, isStartEnd: Boolean) {
        val maxDate = if (isStartEnd) getMaxStartDate() else Calendar.getInstance().timeInMillis
        val calendar = if (isStartEnd) dateStart else dateEnd
        // The picked date replaces the held Calendar with a new instance. The start is set to
        // 00:00:00.000 and the end to 23:59:59.000, so the range covers whole days.
        DialogUtil.showBaseCalendarDialog(context, calendar.timeInMillis, null, maxDate) { view, year, month, dayOfMonth ->
            val newDate = Calendar.getInstance()
            if (isStartEnd) {
                dateStart = newDate
                dateStart.set(Calendar.YEAR, year)
                dateStart.set(Calendar.MONTH, month)
                dateStart.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                dateStart.set(Calendar.MILLISECOND, 0)
                dateStart.set(Calendar.SECOND, 0)
                dateStart.set(Calendar.MINUTE, 0)
                dateStart.set(Calendar.HOUR_OF_DAY, 0)
            } else {
                dateEnd = newDate
                dateEnd.set(Calendar.YEAR, year)
                dateEnd.set(Calendar.MONTH, month)
                dateEnd.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                dateEnd.set(Calendar.MILLISECOND, 0)
                dateEnd.set(Calendar.SECOND, 59)
                dateEnd.set(Calendar.MINUTE, 59)
                dateEnd.set(Calendar.HOUR_OF_DAY, 23)
            }
            // Clamping runs before setDate, so the view shows the adjusted dates.
            checkCorrectData(isStartEnd)
            (getView() as ReportView?)?.setDate(dateStart.timeInMillis, dateEnd.timeInMillis)
        }
    }

    // Keeps the start before the end and the range within one year, adjusting the date not just picked
    private fun checkCorrectData(isStartEnd: Boolean) {
        // With an inverted range, the other date is rebuilt from the picked one: picking start 10
        // March when end is 1 March sets end to 365 days after 10 March. The span check below can
        // then move the picked date.
        if (dateEnd.timeInMillis < dateStart.timeInMillis) {
            val calendar = if (isStartEnd) dateEnd else dateStart
            calendar.timeInMillis = if (isStartEnd) getCorrectEndDate() else getCorrectStartDate()
        }
        // If the span exceeds MAX_DAYS, the picked date is moved to lie MAX_DAYS from the other
        // one.
        if (Math.abs(dateEnd.timeInMillis - dateStart.timeInMillis) > TimeUnit.DAYS.toMillis(MAX_DAYS.toLong())) {
            val calendar = if (isStartEnd) dateStart else dateEnd
            calendar.timeInMillis = if (isStartEnd) getCorrectMaxStartDate() else getCorrectMaxEndDate()
        }
    }

    /**
     * Each helper works on a fresh Calendar, so dateStart and dateEnd are only read here.
     */
    private fun getCorrectEndDate(): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = dateStart.timeInMillis
        calendar.add(Calendar.DAY_OF_YEAR, 365)
        return calendar.timeInMillis
    }

    private fun getCorrectMaxEndDate(): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = dateStart.timeInMillis
        calendar.add(Calendar.DAY_OF_YEAR, MAX_DAYS)
        return calendar.timeInMillis
    }

    private fun getCorrectStartDate(): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = dateEnd.timeInMillis
        calendar.add(Calendar.DAY_OF_YEAR, -365)
        return calendar.timeInMillis
    }

    private fun getCorrectMaxStartDate(): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = dateEnd.timeInMillis
        calendar.add(Calendar.DAY_OF_YEAR, -MAX_DAYS)
        return calendar.timeInMillis
    }

    /**
     * Yesterday at the current time of day, used as the upper bound for the start picker.
     */
    private fun getMaxStartDate(): Long {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, -1)
        return calendar.timeInMillis
    }

    /**
     * The four lookups share getFieldsOfType and differ only in the table they request.
     */
    private fun getCountries(): HashMap<Long, FieldItem>? {
        return getFieldsOfType(Setting.Param.TABLE_COUTRIES)
    }

    private fun getIndustries(): HashMap<Long, FieldItem>? {
        return getFieldsOfType(Setting.Param.TABLE_INDYSTRIES)
    }

    private fun getReasons(): HashMap<Long, FieldItem>? {
        return getFieldsOfType(Setting.Param.TABLE_CAUSES)
    }

    private fun getResults(): HashMap<Long, FieldItem>? {
        return getFieldsOfType(Setting.Param.TABLE_RESULTS)
    }
}
