/*
 * Shows conflicts as map markers and lists the events of the conflicts the user selects. initData
 * sets the date range from settings, and firstLoad requests conflicts with the saved filter.
 * onLoad turns them into markers and moves the camera. initItem fetches only the events not yet
 * cached; onLoadEvents files them by event id and by conflict, and initEvents sorts, stores and
 * shows them. Changing a date clamps the range, clears the markers and selection, saves settings
 * and asks the view to load again.
 */
package org.soldavio.strikecom.screen.presenter.map

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.DatePicker
import androidx.core.os.bundleOf
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.soldavio.strikecom.R
import org.soldavio.strikecom.db.post.EventDbService
import org.soldavio.strikecom.net.manager.post.PostManager
import org.soldavio.strikecom.net.request.FavoriteRequest
import org.soldavio.strikecom.net.response.post.Conflict
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.net.response.post.News
import org.soldavio.strikecom.screen.presenter.base.BasePresenter
import org.soldavio.strikecom.screen.view.map.MapsView
import org.soldavio.strikecom.util.DialogUtil
import org.soldavio.strikecom.util.Setting

class MapsPresenter(view: MapsView) : BasePresenter(view), PostManager.AddFavoriteListener, PostManager.ConflictsListener  {
    /**
     * Last conflict list received. initData replaces it and clearData empties it.
     */
    private var data: MutableList<Conflict> = ArrayList()
    /**
     * Markers built from conflicts that have coordinates. The same list is given to the view and
     * used for the camera bounds.
     */
    private val markers = ArrayList<MarkerOptions>()
    private val postsService = EventDbService(db.eventDao())

    private lateinit var dateStart: Calendar
    private lateinit var dateEnd: Calendar
    /**
     * Events by their own id, used to update comment counts.
     */
    private var mapEvent = HashMap<Long, Event?>()
    /**
     * Events grouped by conflict id. This also acts as the cache: initItem requests only conflict
     * ids that have no key here.
     */
    private var mapEvents = HashMap<Long, HashSet<Event>>()
    /**
     * Conflict ids whose events initEvents shows.
     */
    private var idsSelected = ArrayList<Long>()

    init {
        netManager = PostManager(api, this)
    }

    override fun initData(context: Context, savedInstanceState: Bundle?, extraArgs: Bundle?) {
        initDateDefault()
        loadFields()
    }

    override fun firstLoad() {
        addDisposable((netManager as PostManager).getConflicts(setting.getCode(), setting.getFilterMap(), setting.authToken))
    }

    /**
     * Replaces the selection, then requests only uncached ids. For example, with ids [1, 2] and
     * only 1 cached, just [2] is requested, and onLoadEvents shows both once it arrives. A
     * conflict whose reply held no events gets no key, so it is requested again next time.
     */
    fun initItem(ids: List<Long>) {
        idsSelected.clear()
        idsSelected.addAll(ids)
        val idsNotDownloaded = ArrayList<Long>()
        for (id in ids) {
            if (mapEvents.containsKey(id)) {
                continue
            }
            idsNotDownloaded.add(id)
        }

        if (idsNotDownloaded.isEmpty()) {
            initEvents()
        } else {
            addDisposable((netManager as PostManager).getEvents(Setting.Default.ALL, idsNotDownloaded, setting.authToken))
        }

    }

    fun isFilters(): Boolean {
        return setting.getFilterMap().isDefault()
    }

    /**
     * Markers must be built before setData and initPosition, because both read the markers list.
     */
    override fun onLoad(list: List<Conflict>, page: Int) {
        initData(list.toMutableList())
        (view as MapsView?)?.setData(markers)
        initPosition()
    }

    override fun onLoadEvents(result: List<Event>, page: Int) {
        for (event in result) {
            mapEvent[event.id] = event
            // An event without a conflict id is still kept by event id but joins no group.
            val conflictId = event.conflictId ?: continue
            if (!mapEvents.containsKey(conflictId)) {
                mapEvents[conflictId] = HashSet()
            }
            mapEvents[conflictId]?.add(event)
        }
        initEvents()
    }

    override fun addToFavorite(request: FavoriteRequest) {
    }

    private fun clearData() {
        data.clear()
        markers.clear()
        idsSelected.clear()
    }
    /**
     * Missing saved dates fall back to now. When the saved dates are clear, start is moved by
     * DEFAULT_DAYS and the result is saved back.
     */
    private fun initDateDefault() {
        dateEnd = setting.dateStop ?: Calendar.getInstance()
        dateStart = setting.dateStart ?: Calendar.getInstance()

        if (setting.isDateClear()) {
            dateStart.add(Calendar.DAY_OF_YEAR, DEFAULT_DAYS)
            setting.setDate(dateStart.timeInMillis, dateEnd.timeInMillis)
        }

        (view as MapsView?)?.setDate(dateStart.timeInMillis, dateEnd.timeInMillis)
    }

    /**
     * The start picker is capped at this time yesterday and the end picker at now. A picked start
     * becomes 00:00:00.000 of that day, and a picked end becomes 23:59:59.000.
     */
    fun openDateDialog(context: Context, start: Boolean) {
        val maxTime = if (start) getMaxStartDate() else Calendar.getInstance().timeInMillis
        val startTime = if (start) dateStart.timeInMillis else dateEnd.timeInMillis

        DialogUtil.showBaseCalendarDialog(context, startTime, null, maxTime) { _: DatePicker?, year: Int, month: Int, dayOfMonth: Int ->
            val calendar = Calendar.getInstance()
            if (start) {
                dateStart = calendar
                dateStart.set(Calendar.YEAR, year)
                dateStart.set(Calendar.MONTH, month)
                dateStart.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                dateStart.set(Calendar.MILLISECOND, 0)
                dateStart.set(Calendar.SECOND, 0)
                dateStart.set(Calendar.MINUTE, 0)
                dateStart.set(Calendar.HOUR_OF_DAY, 0)
            } else {
                dateEnd = calendar
                dateEnd.set(Calendar.YEAR, year)
                dateEnd.set(Calendar.MONTH, month)
                dateEnd.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                dateEnd.set(Calendar.MILLISECOND, 0)
                dateEnd.set(Calendar.SECOND, 59)
                dateEnd.set(Calendar.MINUTE, 59)
                dateEnd.set(Calendar.HOUR_OF_DAY, 23)

            }
            // Clamping runs before the save, so settings only get the corrected range.
            checkCorrectData(start)
            clearData()
            setting.setDate(dateStart.timeInMillis, dateEnd.timeInMillis)
            setting.saveAll()
            initMarkers()
            (view as MapsView?)?.setDate(dateStart.timeInMillis, dateEnd.timeInMillis)
        }
    }

    private fun getMaxStartDate(): Long {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, -1)

        return calendar.timeInMillis
    }


    // Keeps the start before the end and the range no longer than a year
    private fun checkCorrectData(start: Boolean) {
        // Whichever side the user did not pick is moved. Example: end is Mar 1 and the user picks
        // start Mar 10, so end becomes Apr 9 (start plus 30 days). If the gap then exceeds
        // MAX_DAYS, the picked side is pulled to MAX_DAYS from the other.
        if (dateEnd.timeInMillis < dateStart.timeInMillis) {
            if (start) dateEnd.timeInMillis = getCorrectEndDate()
            else dateStart.timeInMillis = getCorrectStartDate()
        }
        if (abs(dateEnd.timeInMillis - dateStart.timeInMillis) > TimeUnit.DAYS.toMillis(MAX_DAYS.toLong())) {
            if (start) dateStart.timeInMillis = getCorrectMaxStartDate()
            else dateEnd.timeInMillis = getCorrectMaxEndDate()
        }
    }
    private fun getCorrectEndDate(): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = dateStart.timeInMillis
        calendar.add(Calendar.DAY_OF_YEAR, 30)
        return calendar.timeInMillis
    }
    private fun getCorrectStartDate(): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = dateEnd.timeInMillis
        calendar.add(Calendar.DAY_OF_YEAR, -30)
        return calendar.timeInMillis
    }
    private fun getCorrectMaxEndDate(): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = dateStart.timeInMillis
        calendar.add(Calendar.DAY_OF_YEAR, MAX_DAYS)
        return calendar.timeInMillis
    }
    private fun getCorrectMaxStartDate(): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = dateEnd.timeInMillis
        calendar.add(Calendar.DAY_OF_YEAR, -MAX_DAYS)
        return calendar.timeInMillis
    }
    /**
     * Settings are restored first so initDateDefault reads the restored dates.
     */
    fun updateMaps() {
        setting.restore()
        initDateDefault()
        clearData()

        initMarkers()
    }

    fun initMarkers() {
        (view as MapsView?)?.firstLoad()
    }

    private fun initData(data: MutableList<Conflict>) {
        this.data = data
        for (conflict in data) {
            // Conflicts without coordinates are skipped, so they get no marker and do not affect
            // the camera bounds.
            if (conflict.isEmptyLatLng()) {
                continue
            }
            // The icon is black when result is null, red when result is 3, and green for any other
            // value.
            var iconRes = R.drawable.ic_black_power
            if (conflict.result != null) {
                iconRes = if (conflict.result == 3L) R.drawable.ic_red_power else R.drawable.ic_green_power
            }

            // The snippet carries the conflict id as text.
            val marker = MarkerOptions()
                    .position(conflict.latLng)
                    .title(conflict.name ?: "")
                    .zIndex(0.5f)
                    .snippet(conflict.id.toString())
                    .icon(BitmapDescriptorFactory.fromResource(iconRes))
            markers.add(marker)
        }
    }

    /**
     * Collects the cached events of every selected conflict. Ids with no cache entry add nothing.
     */
    private fun initEvents() {
        val values = ArrayList<Event>()
        for (id in idsSelected) {
            val items = mapEvents[id] ?: HashSet()
            values.addAll(items)
            mapEvents[id]?.addAll(items)
        }
        // By conflict, then newest first
        val comparator = Comparator<Event> { one, two ->
            val result = (one.conflictId ?: 0L).compareTo(two.conflictId ?: 0L)
            if (result == 0) two.dateEvent.compareTo(one.dateEvent) else result
        }
        values.sortWith(comparator)

        // The sorted events are written to the local database before the view gets them.
        postsService.updateItems(values) { }

        (view as MapsView?)?.showInfoItems(values)
    }

    fun initPosition(pos: LatLng) {
        (view as MapsView?)?.initMySmoothLocation(CameraUpdateFactory.newLatLng(pos))
    }

    private fun initPosition() {
        // With no markers, the camera zooms to level 2 on a fixed point. Otherwise it fits all
        // markers with 100 px padding.
        if (markers.isEmpty()) {
            (view as MapsView?)?.initMyLocation(CameraUpdateFactory.newLatLngZoom(LatLng(54.561251, 30.3051819), 2f))
            return
        }
        val builder = LatLngBounds.Builder()
        for (marker in markers) {
            builder.include(marker.position)
        }
        (view as MapsView?)?.initMyLocation(CameraUpdateFactory.newLatLngBounds(builder.build(), 100))
    }

    override fun onShareLinkReady(link: String) {
        (view as MapsView?)?.openShare(link)
    }

    override fun onShareIntentReady(intent: Intent) {
        (view as MapsView?)?.openIntent(intent)
    }

    fun openShareDialog(activity: Activity, model: Event) {
        openShare(activity, model)
    }

    /**
     * A non-null conflict id picks the conflict variant of both the request and the local favorite
     * list. The local list is updated right away, without waiting for the reply. A null post sends
     * a null server id.
     */
    fun addFavoriteItemClick(post: Event?, isAdd: Boolean) {
        val body = FavoriteRequest().apply {
            this.serverId = post?.id
            this.favorite = isAdd
        }

        addDisposable((netManager as PostManager).addFavorite(setting.getCode(), body, post?.conflictId != null, setting.authToken))
        setting.addOrRemoveBaseToFavorite(post?.conflictId != null, post?.id)
    }

    /**
     * A null count is stored as 0. Only events already held in mapEvent are updated and saved.
     */
    fun updateMessages(countComments: Int?, idPost: Long?) {
        if (idPost == null) {
            return
        }
        val post: News? = mapEvent[idPost]
        post?.count = countComments ?: 0

        val item = mapEvent[idPost] ?: return
        postsService.upCountByUuid(idPost, item) { }
    }

    fun openItemScreen(item: Event) {
        val bundle = bundleOf(
                "id" to item.id,
                "extraId" to item.getTitle(setting.getCode()),
                "page" to item
        )
        (view as MapsView?)?.openItemScreen(bundle)
        // The view count is raised after the screen is opened and is then written to the database.
        item.countView = item.countView.plus(1)
        postsService.upViewByUuid(item.id, item) { }
    }

    fun openMessagesScreen(model: Event) {
        // The view count is raised in memory only; this method does not save it. The "id" key
        // carries the whole event.
        model.countView = model.countView.plus(1)
        val bundle = bundleOf(
                "id" to model,
                "extraId" to model.getTitle(setting.getCode())
        )
        (view as MapsView?)?.openMessagesScreen(bundle)
    }
}
