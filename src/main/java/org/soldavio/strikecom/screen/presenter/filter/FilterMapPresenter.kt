/*
 * Holds the map filter being edited, made of selected result and cause ids, a date range and a
 * place with radius, and writes it to settings on search. initData reads the stored filter and
 * sets a default date range. It then chains two asynchronous loads, causes and then results, and
 * only after the second does initFilters push the selections to the view. Dates picked in
 * openDateDialog are snapped to the start or end of their day, and then the range is corrected.
 * search copies the working state into the filter, rejects a radius without a place and saves the
 * filter.
 */
package org.soldavio.strikecom.screen.presenter.filter

import android.content.Context
import android.os.Bundle
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.soldavio.strikecom.R
import org.soldavio.strikecom.db.fields.FieldDbService
import org.soldavio.strikecom.model.FilterMap
import org.soldavio.strikecom.screen.presenter.base.BasePresenter
import org.soldavio.strikecom.screen.view.filter.FilterMapView
import org.soldavio.strikecom.util.DialogUtil
import org.soldavio.strikecom.util.Setting

class FilterMapPresenter(view: FilterMapView) : BasePresenter(view) {

    /**
     * Null until initData runs; every write goes through filter?., so calls made before then
     * change nothing in it.
     */
    private var filter: FilterMap? = null
    /**
     * The view is given these same list instances in initFilters, and setResults and setReasons
     * refill them in place instead of replacing them.
     */
    private val results = mutableListOf<Long>()
    private val reasons = mutableListOf<Long>()
    /**
     * Set by initDateDefault inside initData; calling openDateDialog or search before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dateStart: Calendar
    private lateinit var dateEnd: Calendar
    private val dbManager = FieldDbService(db.fieldDao())
    private var latitude: Double? = null
    private var longitude: Double? = null
    private var radius: Int? = null

    override fun initData(context: Context, savedInstanceState: Bundle?, intentExtras: Bundle?) {
        filter = setting.getFilterMap()
        initDateDefault()
        initTypes()
    }

    private fun initTypes() {
        // The results load starts only inside this callback, so initFilters runs after both lists
        // have reached the view.
        dbManager.loadListByType(Setting.Param.TABLE_CAUSES) { list ->
            getView<FilterMapView>()?.setCauses(list)
            initResults()
        }
    }

    private fun initResults() {
        dbManager.loadListByType(Setting.Param.TABLE_RESULTS) { list ->
            getView<FilterMapView>()?.setResults(list)
            initFilters()
        }
    }

    private fun initFilters() {
        setResults(filter?.results ?: mutableListOf())
        getView<FilterMapView>()?.setResultSel(results)
        setReasons(filter?.reasons ?: mutableListOf())
        getView<FilterMapView>()?.setCauseSel(reasons)
        // The coordinates keep their current values when the stored filter lacks them, while
        // radius below is always overwritten, including with null.
        if (filter?.latitude != null) this.latitude = filter?.latitude
        if (filter?.longitude != null) this.longitude = filter?.longitude
        radius = filter?.radius
        getView<FilterMapView>()?.setRadius(radius)
        getView<FilterMapView>()?.initAddress(latitude, longitude)
        // Without both stored dates, the range set by initDateDefault stays in place.
        if (filter?.dateStart == null || filter?.dateEnd == null) return
        dateStart = Calendar.getInstance()
        dateStart.timeInMillis = filter?.dateStart ?: return
        dateEnd = Calendar.getInstance()
        dateEnd.timeInMillis = filter?.dateEnd ?: return
        getView<FilterMapView>()?.setDate(dateStart.timeInMillis, dateEnd.timeInMillis)
    }

    private fun initDateDefault() {
        dateEnd = Calendar.getInstance()
        dateStart = Calendar.getInstance()
        // The end is the current moment and the start is that moment shifted by DEFAULT_DAYS days.
        dateStart.add(Calendar.DAY_OF_YEAR, DEFAULT_DAYS)
        getView<FilterMapView>()?.setDate(dateStart.timeInMillis, dateEnd.timeInMillis)
    }

    fun setResults(tags: MutableList<Long>) {
        results.clear()
        results.addAll(tags)
    }

    fun setReasons(tags: MutableList<Long>) {
        reasons.clear()
        reasons.addAll(tags)
    }

    /**
     * Only stores the coordinates; they are checked against the radius and saved in search.
     */
    fun addAddress(lat: Double?, lng: Double?) {
        this.latitude = lat
        this.longitude = lng
    }

    /**
     * Resets only the in-memory state and the view; nothing is saved until search runs.
     */
    fun clearFilters() {
        filter = FilterMap()
        initDateDefault()
        results.clear()
        reasons.clear()
        this.latitude = null
        this.longitude = null
        this.radius = null
        initFilters()
    }

    fun search() {
        filter?.results = results
        filter?.reasons = reasons
        filter?.dateStart = dateStart.timeInMillis
        filter?.dateEnd = dateEnd.timeInMillis

        // The ids and dates are already copied into filter above, but on this error the filter is
        // not saved.
        if (radius != null && (this.latitude == null || this.longitude == null)) {
            getView<FilterMapView>()?.showMessageError(R.string.filter_radius_place)
            return
        }

        // This drops a place that has no radius. For example, with coordinates set and radius
        // null, all three are cleared and the view is reset. After this block, a non-null radius
        // implies both coordinates are non-null.
        if (radius == null || this.latitude == null || this.longitude == null) {
            this.radius = null
            this.latitude = null
            this.longitude = null
            getView<FilterMapView>()?.setRadius(radius)
            getView<FilterMapView>()?.initAddress(this.latitude, this.longitude)
        }

        filter?.radius = radius
        filter?.latitude = if (radius != null) latitude else null
        filter?.longitude = if (radius != null) longitude else null

        // Only reached after initData; otherwise nothing is saved and onSaved is not called.
        if (filter == null) return
        setting.setFilter(filter ?: return)
        getView<FilterMapView>()?.onSaved()
    }

    fun openDateDialog(context: Context, isStartEnd: Boolean) {

        // A start may be at most yesterday (getMaxStartDate), while an end may be at most now.
        val maxDate = if (isStartEnd) getMaxStartDate() else Calendar.getInstance().timeInMillis
        val currentDate = if (isStartEnd) dateStart.timeInMillis else dateEnd.timeInMillis

        DialogUtil.showBaseCalendarDialog(context, currentDate, null, maxDate) { _, year, monthOfYear, dayOfMonth ->
            val calendar = Calendar.getInstance()
            if (isStartEnd) {
                dateStart = calendar
                dateStart.set(Calendar.YEAR, year)
                dateStart.set(Calendar.MONTH, monthOfYear)
                dateStart.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                // The start covers its whole day, from 00:00:00.000.
                dateStart.set(Calendar.MILLISECOND, 0)
                dateStart.set(Calendar.SECOND, 0)
                dateStart.set(Calendar.MINUTE, 0)
                dateStart.set(Calendar.HOUR_OF_DAY, 0)

            } else {
                dateEnd = calendar
                dateEnd.set(Calendar.YEAR, year)
                dateEnd.set(Calendar.MONTH, monthOfYear)
                dateEnd.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                // The end covers its whole day up to 23:59:59.000.
                dateEnd.set(Calendar.MILLISECOND, 0)
                dateEnd.set(Calendar.SECOND, 59)
                dateEnd.set(Calendar.MINUTE, 59)
                dateEnd.set(Calendar.HOUR_OF_DAY, 23)
            }
            // Fixes the range before the view is shown the new dates.
            checkCorrectData(isStartEnd)
            getView<FilterMapView>()?.setDate(dateStart.timeInMillis, dateEnd.timeInMillis)
        }
    }

    // Keeps the start before the end and the range within one year,
    // adjusting the date that was not just picked.
    private fun checkCorrectData(isStartEnd: Boolean) {
        // If the picked start is after the end, the end moves to start plus 30 days. If the picked
        // end is before the start, the start moves to end minus 30 days.
        if (dateEnd.timeInMillis < dateStart.timeInMillis) {
            if (isStartEnd) {
                dateEnd.timeInMillis = getCorrectEndDate()
            } else {
                dateStart.timeInMillis = getCorrectStartDate()
            }
        }
        // In this step the date just picked is the one moved: a start becomes end minus MAX_DAYS,
        // and an end becomes start plus MAX_DAYS.
        if (abs(dateEnd.timeInMillis - dateStart.timeInMillis) > TimeUnit.DAYS.toMillis(MAX_DAYS.toLong())) {
            if (isStartEnd) {
                dateStart.timeInMillis = getCorrectMaxStartDate()
            } else {
                dateEnd.timeInMillis = getCorrectMaxEndDate()
            }
        }
    }

    /**
     * Works on a copy so dateEnd itself is not changed; the result is the end minus 30 calendar
     * days.
     */
    private fun getCorrectStartDate(): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = dateEnd.timeInMillis
        calendar.add(Calendar.DAY_OF_YEAR, -30)
        return calendar.timeInMillis
    }

    private fun getCorrectEndDate(): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = dateStart.timeInMillis
        calendar.add(Calendar.DAY_OF_YEAR, 30)
        return calendar.timeInMillis
    }

    /**
     * The result is the end minus MAX_DAYS calendar days, taken from a copy of dateEnd.
     */
    private fun getCorrectMaxStartDate(): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = dateEnd.timeInMillis
        calendar.add(Calendar.DAY_OF_YEAR, -MAX_DAYS)
        return calendar.timeInMillis
    }

    private fun getCorrectMaxEndDate(): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = dateStart.timeInMillis
        calendar.add(Calendar.DAY_OF_YEAR, MAX_DAYS)
        return calendar.timeInMillis
    }

    /**
     * The result is the current time minus one day, so today cannot be chosen as a start.
     */
    private fun getMaxStartDate(): Long {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, -1)
        return calendar.timeInMillis
    }

    /**
     * Only stores the value; search checks that a place was also given.
     */
    fun setRadius(radius: Int?) {
        this.radius= radius
    }
}
