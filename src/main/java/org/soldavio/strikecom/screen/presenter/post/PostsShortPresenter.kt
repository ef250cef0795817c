/*
 * Presents a paged list of events fetched for a date range and an optional search query, and lets
 * the user change the range through calendar dialogs. Arguments give event ids to hide and a flag
 * that is passed on when an item is added. Each requested page is sent to PostManager with this
 * presenter as its listener, and results come back through onLoad, which drops the excluded ids
 * before handing the list to the base class. Each date the user picks is clamped by
 * checkCorrectData before the view is updated.
 */
package org.soldavio.strikecom.screen.presenter.post

import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.soldavio.strikecom.net.manager.post.PostManager
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.screen.presenter.base.BaseListPresenter
import org.soldavio.strikecom.screen.view.post.PostsShortView
import org.soldavio.strikecom.util.DialogUtil
import org.soldavio.strikecom.util.Setting

class PostsShortPresenter(view: PostsShortView) : BaseListPresenter<Event>(view), PostManager.EventsListener {

    private lateinit var dateStart: Calendar
    private lateinit var dateEnd: Calendar
    private var searchQuery: String? = null

    /**
     * Read from the "extraId" argument (default true) and sent on unchanged in the bundle built by
     * onAdd.
     */
    private var joinOrBranch: Boolean = true
    /**
     * Ids from the "id" argument; matching events are removed from every loaded page.
     */
    private var excludeIds: List<Long> = ArrayList()

    init {
        netManager = PostManager(api, this)
    }

    override fun saveState(outState: Bundle) {
        outState.putParcelableArrayList("BUNDLE_LIST_KEY", ArrayList(data))
    }

    protected fun restoreListState(savedInstanceState: Bundle) {
        // Calls the inherited one-argument onLoad, so a restored list skips the exclusion filter
        // and setMaxPage.
        val list = savedInstanceState.getParcelableArrayList<Event>("BUNDLE_LIST_KEY") ?: ArrayList()
        this.onLoad(list)
    }

    public override fun firstLoad() {
        this.loadNext(1)
    }

    override fun initData(context: Context, bundle: Bundle?, arguments: Bundle?) {
        if (bundle != null) {
            restoreListState(bundle)
        }
        // Runs after restoring, so a restored list is never filtered by these ids.
        this.excludeIds = arguments?.getLongArray("id")?.toMutableList() ?: ArrayList()
        this.joinOrBranch = arguments?.getBoolean("extraId", true) ?: true
        this.initDateDefault()
        // A fresh load happens only with no saved state and no data already held.
        if (bundle == null) {
            if (this.isDataEmpty()) {
                this.firstLoad()
            }
        }
    }

    fun loadNext(page: Int) {
        // Stops paging past the last page recorded by onLoad.
        if (getMaxPage() < page) {
            return
        }

        setPage(page)

        val manager = netManager as PostManager
        addDisposable(
            manager.getEvents(
                Setting.Default.ALL,
                this.dateStart.timeInMillis / 1000,
                this.dateEnd.timeInMillis / 1000,
                this.searchQuery,
                page, setting.authToken
            )
        )
    }

    fun onAdd(position: Int) {
        val bundle = bundleOf("id" to getItem(position), "extraId" to joinOrBranch)
        (view as PostsShortView?)?.addConflict(bundle)
    }

    override fun onLoad(result: List<Event>, page: Int) {
        val list = result.toMutableList()
        // The page number is recorded before filtering, so a page emptied by exclusions still
        // counts.
        setMaxPage(page)
        if (excludeIds.isNotEmpty()) {
            val toRemove = ArrayList<Event>()
            for (item in list) {
                // With excludeIds [5] and results with ids 4, 5, 6, the list passed on is 4, 6.
                if (excludeIds.contains(item.id)) {
                    toRemove.add(item)
                }
            }
            list.removeAll(toRemove)
        }

        super.onLoad(list)
    }

    // Keeps the end after the start and the whole range within one year
    private fun checkCorrectData(isStart: Boolean) {
        // If the end lands before the start, the other date is moved 30 days from the one just
        // picked: start 10 March with end 1 March gives end 9 April.
        if (dateEnd.timeInMillis < dateStart.timeInMillis) {

            if (isStart) {
                dateEnd.timeInMillis = getCorrectEndDate()
            } else {
                dateStart.timeInMillis = getCorrectStartDate()
            }
        }

        // Checked after the first fix; the date just picked stays and the other one is pulled to
        // MAX_DAYS from it.
        if (abs(dateEnd.timeInMillis - dateStart.timeInMillis) > TimeUnit.DAYS.toMillis(MAX_DAYS.toLong())) {
            if (isStart) {
                dateStart.timeInMillis = getCorrectMaxStartDate()
            } else {
                dateEnd.timeInMillis = getCorrectMaxEndDate()
            }
        }
    }

    fun openDateDialog(context: Context, isStartEnd: Boolean) {
        // A start may be at most yesterday; an end at most now.
        val maxDate: Long = if (isStartEnd) {
            this.getMaxStartDate()
        } else {
            Calendar.getInstance().timeInMillis
        }

        DialogUtil.showBaseCalendarDialog(
            context,
            if (isStartEnd) {
                dateStart.timeInMillis
            } else {
                dateEnd.timeInMillis
            },
            null,
            maxDate
        ) { picker, year, month, dayOfMonth ->
            val calendar = Calendar.getInstance()
            if (isStartEnd) {

                // Start covers its day from midnight, 00:00:00.000.
                dateStart = calendar
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                calendar.set(Calendar.MILLISECOND, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.HOUR_OF_DAY, 0)

            } else {

                // The end covers its whole day, through 23:59:59.000.
                dateEnd = calendar
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                calendar.set(Calendar.MILLISECOND, 0)
                calendar.set(Calendar.SECOND, 59)
                calendar.set(Calendar.MINUTE, 59)
                calendar.set(Calendar.HOUR_OF_DAY, 23)
            }

            // Clamps the range before the view shows it.
            checkCorrectData(isStartEnd)
            (view as PostsShortView?)?.setDate(dateStart.timeInMillis, dateEnd.timeInMillis)
        }
    }

    fun openItemScreen(position: Int) {
        val item = getItem(position)
        (view as PostsShortView?)?.openItemScreen(
            bundleOf(
                "id" to item.conflictId,
                "extraId" to item.conflict?.name,
                "page" to false
            )
        )
    }

    override fun onReAuthSucceeded() {
        // After re-authentication the current page is requested again.
        this.loadNext(getPage())
    }

    fun search() {
        clearSearch()
        // Always restarts from page 1.
        firstLoad()
    }

    fun setSearch(q: String?) {
        // Empty and null queries are both stored as null.
        searchQuery = if (q.isNullOrEmpty()) {
            null
        } else {
            q
        }
    }

    private fun getCorrectEndDate(): Long {
        val calendarEnd = Calendar.getInstance()
        calendarEnd.timeInMillis = dateStart.timeInMillis
        // Calendar.add rolls over month and year boundaries, so 20 December plus 30 gives 19
        // January.
        calendarEnd.add(Calendar.DAY_OF_YEAR, 30)
        return calendarEnd.timeInMillis
    }

    private fun getCorrectStartDate(): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = dateEnd.timeInMillis
        calendar.add(Calendar.DAY_OF_YEAR, -30)
        return calendar.timeInMillis
    }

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

    private fun getMaxStartDate(): Long {
        val calendar = Calendar.getInstance()
        // One day before the present moment, keeping today out of reach for the start.
        calendar.add(Calendar.DAY_OF_YEAR, -1)
        return calendar.timeInMillis
    }

    private fun initDateDefault() {
        dateEnd = Calendar.getInstance()
        dateStart = Calendar.getInstance()

        // The end is now; the start is now shifted by DEFAULT_DAYS, and both are shown on the
        // view.
        dateStart.add(Calendar.DAY_OF_YEAR, DEFAULT_DAYS)
        (view as PostsShortView?)?.setDate(dateStart.timeInMillis, dateEnd.timeInMillis)
    }
}
