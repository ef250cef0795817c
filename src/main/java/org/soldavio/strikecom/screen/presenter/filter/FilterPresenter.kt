/*
 * Presenter for a filter screen: it keeps the user's filter choices in fields, fills them from the
 * saved Filter, and writes them back when search runs. initData reads the saved filter and shows a
 * default date range. It then chains three database loads (types, then industries, then statuses),
 * and each callback starts the next one. initFilters runs only after the last load, so the saved
 * selections reach the view after every list is there. dateStart and dateEnd are lateinit and
 * first set in initDateDefault, so initData must run before any date method.
 */
package org.soldavio.strikecom.screen.presenter.filter

import android.content.Context
import android.os.Bundle
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.soldavio.strikecom.R
import org.soldavio.strikecom.db.fields.FieldDbService
import org.soldavio.strikecom.model.Filter
import org.soldavio.strikecom.screen.presenter.base.BasePresenter
import org.soldavio.strikecom.screen.view.filter.FilterView
import org.soldavio.strikecom.util.DialogUtil
import org.soldavio.strikecom.util.Setting

class FilterPresenter(view: FilterView) : BasePresenter(view) {

    private val dbManager = FieldDbService(db.fieldDao())

    private lateinit var dateStart: Calendar
    private lateinit var dateEnd: Calendar
    /**
     * True only when the date range should be applied; search stores the dates only in that case.
     */
    private var isDate = false
    private var filter: Filter? = null
    private val types = ArrayList<Long>()
    private val industries = ArrayList<Long>()
    /**
     * Null means no kind is chosen; when false, search saves empty type, industry and status
     * lists.
     */
    private var kind: Boolean? = null
    private val statuses = ArrayList<Long>()
    private val tags = ArrayList<String>()
    private var latitude: Double? = null
    private var longitude: Double? = null
    /**
     * Null means no radius limit; a non-null radius needs both coordinates before search will
     * save.
     */
    private var radius: Int? = null

    override fun initData(context: Context, bundle: Bundle?, arguments: Bundle?) {
        filter = setting.getFilter()
        isDate = filter?.isDate ?: false
        initDateDefault()
        initTypes()
    }

    // keep the end date after the start date and the range within a year
    private fun checkCorrectData(isStartEnd: Boolean) {
        // If the end falls before the start, the date the user did not just pick is moved. Picking
        // start 10 March with end 1 March moves the end to 9 April. Picking the end instead pulls
        // the start back 30 days.
        if (dateEnd.timeInMillis < dateStart.timeInMillis) {
            if (isStartEnd)
                dateEnd.timeInMillis = getCorrectEndDate()
            else
                dateStart.timeInMillis = getCorrectStartDate()
        }
        // If the gap is still over MAX_DAYS days, the other end is moved to exactly MAX_DAYS days
        // from the date just picked.
        if (Math.abs(dateEnd.timeInMillis - dateStart.timeInMillis) > TimeUnit.DAYS.toMillis(MAX_DAYS.toLong())) {
            if (isStartEnd)
                dateStart.timeInMillis = getCorrectMaxStartDate()
            else
                dateEnd.timeInMillis = getCorrectMaxEndDate()
        }
    }

    /**
     * Like the three helpers below, this copies one end into a new Calendar and shifts it by days,
     * leaving both fields unchanged; the caller assigns the result.
     */
    private fun getCorrectEndDate(): Long {
        val date = Calendar.getInstance()
        date.timeInMillis = dateStart.timeInMillis
        date.add(Calendar.DAY_OF_YEAR, 30)
        return date.timeInMillis
    }

    private fun getCorrectMaxEndDate(): Long {
        val date = Calendar.getInstance()
        date.timeInMillis = dateStart.timeInMillis
        date.add(Calendar.DAY_OF_YEAR, MAX_DAYS)
        return date.timeInMillis
    }

    private fun getCorrectMaxStartDate(): Long {
        val date = Calendar.getInstance()
        date.timeInMillis = dateEnd.timeInMillis
        date.add(Calendar.DAY_OF_YEAR, -MAX_DAYS)
        return date.timeInMillis
    }

    private fun getCorrectStartDate(): Long {
        val date = Calendar.getInstance()
        date.timeInMillis = dateEnd.timeInMillis
        date.add(Calendar.DAY_OF_YEAR, -30)
        return date.timeInMillis
    }

    /**
     * Yesterday at the current time of day, the latest start the date picker accepts.
     */
    private fun getMaxStartDate(): Long {
        val date = Calendar.getInstance()
        date.add(Calendar.DAY_OF_YEAR, -1)
        return date.timeInMillis

    }

    private fun initDateDefault() {
        dateEnd = Calendar.getInstance()
        dateStart = Calendar.getInstance()
        // The end is now and the start is now shifted by DEFAULT_DAYS days; both keep the current
        // time of day.
        dateStart.add(Calendar.DAY_OF_YEAR, DEFAULT_DAYS)
        getView<FilterView>()?.setDate(dateStart.timeInMillis, dateEnd.timeInMillis, isDate)
    }

    /**
     * These setters refill the existing lists rather than replacing them. search stores these same
     * list objects in the filter, so a later call also changes the lists the filter holds.
     */
    fun setStatuses(tags: List<Long>) {
        statuses.clear()
        statuses.addAll(tags)
    }

    fun setTypes(tags: List<Long>) {
        types.clear()
        types.addAll(tags)
    }

    fun setIndustries(industries: List<Long>) {
        this.industries.clear()
        this.industries.addAll(industries)
    }

    fun setKind(kind: Boolean?) {
        this.kind = kind
    }

    fun setTags(tags: List<String>) {
        this.tags.clear()
        this.tags.addAll(tags)
    }

    /**
     * Each value is copied from the saved filter into a field and then pushed to the view, and a
     * null list becomes empty.
     */
    private fun initFilters() {
        setTags(filter?.tags ?: ArrayList())
        getView<FilterView>()?.setTags(tags)

        setIndustries(filter?.industries ?: ArrayList())
        getView<FilterView>()?.setIndustriesSelec(industries)

        setTypes(filter?.types ?: ArrayList())
        getView<FilterView>()?.setTypesSelec(types)

        setStatuses(filter?.statuses ?: ArrayList())
        getView<FilterView>()?.setStatusesSel(statuses)

        setKind(filter?.kind)
        getView<FilterView>()?.setKind(kind)

        // Coordinates are overwritten only by non-null saved values, so an address set earlier
        // through addAddress survives, while radius is always replaced.
        if (filter?.latitude != null) latitude = filter?.latitude
        if (filter?.longitude != null) longitude = filter?.longitude
        radius = filter?.radius

        getView<FilterView>()?.setContent(filter?.fulltext)
        // The radius control is on only if a radius was saved; the slider shows 50 otherwise.
        getView<FilterView>()?.setRadius(filter?.radius != null, radius ?: 50, filter?.latitude, filter?.longitude)

        // The saved dates replace the defaults only when both exist. The `?: return` is needed
        // because filter is a mutable property that Kotlin cannot smart-cast.
        if (filter?.dateStart != null && filter?.dateEnd != null) {
            dateStart = Calendar.getInstance()
            dateStart.timeInMillis = filter?.dateStart ?: return
            dateEnd = Calendar.getInstance()
            dateEnd.timeInMillis = filter?.dateEnd ?: return
            getView<FilterView>()?.setDate(dateStart.timeInMillis, dateEnd.timeInMillis, isDate)
        }
    }

    fun addAddress(lat: Double?, lng: Double?) {
        latitude = lat
        longitude = lng
    }

    fun clearFilters() {
        // A fresh Filter gives initFilters nothing saved to restore, so the view shows the
        // defaults.
        filter = Filter()
        kind = null
        isDate = false
        initDateDefault()
        industries.clear()
        types.clear()
        tags.clear()
        statuses.clear()
        latitude = null
        longitude = null
        radius = 50
        initFilters()
    }

    private fun initTypes() {
        dbManager.loadListByType(Setting.Param.TABLE_TYPES) { t ->
            getView<FilterView>()?.setTypes(t)
            // The next load starts inside this callback, so the loads run one after another and
            // never overlap.
            initIndustries()
        }
    }

    private fun initIndustries() {
        dbManager.loadListByType(Setting.Param.TABLE_INDYSTRIES) { t ->
            getView<FilterView>()?.setIndustries(t)
            initStatuses()
        }
    }

    private fun initStatuses() {
        dbManager.loadListByType(Setting.Param.TABLE_STATUSES) { t ->
            getView<FilterView>()?.setStatuses(t)
            initFilters()
        }
    }

    fun openDateDialog(context: Context, isStartEnd: Boolean) {
        // The start picker is capped at yesterday and the end picker at now, and there is no
        // minimum.
        val max = if (isStartEnd) getMaxStartDate() else Calendar.getInstance().timeInMillis
        DialogUtil.showBaseCalendarDialog(
            context,
            if (isStartEnd) dateStart.timeInMillis else dateEnd.timeInMillis,
            null,
            max
        ) { _, year, monthOfYear, dayOfMonth ->
            val calendar = Calendar.getInstance()
            // The start is set to midnight and the end to 23:59:59.000, so picking 1 to 3 May
            // covers all three days.
            if (isStartEnd) {
                dateStart = calendar
                dateStart.set(Calendar.YEAR, year)
                dateStart.set(Calendar.MONTH, monthOfYear)
                dateStart.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                dateStart.set(Calendar.HOUR_OF_DAY, 0)
                dateStart.set(Calendar.MINUTE, 0)
                dateStart.set(Calendar.SECOND, 0)
                dateStart.set(Calendar.MILLISECOND, 0)
            } else {
                dateEnd = calendar
                dateEnd.set(Calendar.YEAR, year)
                dateEnd.set(Calendar.MONTH, monthOfYear)
                dateEnd.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                dateEnd.set(Calendar.HOUR_OF_DAY, 23)
                dateEnd.set(Calendar.MINUTE, 59)
                dateEnd.set(Calendar.SECOND, 59)
                dateEnd.set(Calendar.MILLISECOND, 0)
            }
            // The range is corrected before it is shown. Picking any date also turns the date
            // filter on.
            checkCorrectData(isStartEnd)
            setDates(true)
            getView<FilterView>()?.setDate(dateStart.timeInMillis, dateEnd.timeInMillis, isDate)
        }
    }

    fun search(search: String?) {
        filter?.fulltext = search
        filter?.kind = kind
        filter?.tags = tags
        // With kind false these lists are saved empty, but the fields keep their selections.
        filter?.types = if (kind != false) types else ArrayList<Long>()
        filter?.industries = if (kind != false) industries else ArrayList<Long>()
        filter?.statuses = if (kind != false) statuses else ArrayList<Long>()
        filter?.dateStart = if (isDate) dateStart.timeInMillis else null
        filter?.dateEnd = if (isDate) dateEnd.timeInMillis else null
        filter?.isDate = isDate
        // A radius without a location shows an error and returns before saving. The values
        // assigned above still stay on the in-memory filter.
        if (radius != null && (latitude == null || longitude == null)) {
            getView<FilterView>()?.showMessageError(R.string.filter_radius_place)
            return
        } else if (radius == null || latitude == null || longitude == null) {
            radius = null
            latitude = null
            longitude = null
            getView<FilterView>()?.setRadius(radius != null, radius ?: 50, latitude, longitude)
        }
        filter?.radius = radius
        filter?.latitude = if (radius != null) latitude else null
        filter?.longitude = if (radius != null) longitude else null
        // If there is no filter, nothing is saved and onSaved is not called.
        setting.setFilter(filter ?: return)
        getView<FilterView>()?.onSaved()
    }

    /**
     * Only switches whether the range applies; the chosen dates are kept.
     */
    fun setDates(isDate: Boolean) {
        this.isDate = isDate
    }

    /**
     * Null turns the radius limit off.
     */
    fun setRadius(radius: Int?) {
        this.radius = radius
    }
}
