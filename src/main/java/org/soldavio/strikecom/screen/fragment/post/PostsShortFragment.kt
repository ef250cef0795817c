/*
 * Shows a paged list of Event items with a text search, a from/to date range and endless
 * scrolling, and hands every user action to a Kodein-built presenter that calls back through the
 * view methods. setupAdapter wires list clicks and add actions to the presenter, and the endless
 * listener asks for further pages through loadNextPage. Picking an item opens the posts screen,
 * while a conflict sends its data back as this activity's result and closes it.
 */
package org.soldavio.strikecom.screen.fragment.post

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Locale
import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.post.PostsActivity
import org.soldavio.strikecom.activity.post.PostsShortActivity
import org.soldavio.strikecom.adapter.post.PostsShortAdapter
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.screen.fragment.base.BaseEndlessMainListFragment
import org.soldavio.strikecom.screen.presenter.post.PostsShortPresenter
import org.soldavio.strikecom.screen.view.post.PostsShortView

class PostsShortFragment : BaseEndlessMainListFragment<Event>(), PostsShortView {

    init {
        presenter = App.kodein.direct.instance<PostsShortView, PostsShortPresenter>(arg = this)
    }

    override fun setupAdapter() {
        // Without an attached activity no adapter is built, so the list stays empty until setup
        // runs again.
        val activity = activity ?: return
        // Falls back to a new empty list when the presenter has no data, so the adapter never gets
        // null.
        val data = (presenter as PostsShortPresenter?)?.data ?: arrayListOf()
        adapter = PostsShortAdapter(activity, data, object : PostsShortAdapter.PostShortListener {
            override fun onItemClick(position: Int) {
                (presenter as PostsShortPresenter?)?.openItemScreen(position)
            }

            override fun onAdd(position: Int) {
                (presenter as PostsShortPresenter?)?.onAdd(position)
            }
        })
        // The scroll listener is attached only if the base class has created endLess; otherwise
        // the method returns here and no further pages are requested.
        view?.findViewById<RecyclerView>(R.id.rvMain)?.addOnScrollListener(endLess ?: return)
    }

    override fun openItemScreen(bundle: Bundle) {
        activityCallback.openNewActivity(Intent(activity, PostsActivity::class.java).putExtras(bundle))
    }

    /**
     * Returns Unit when there is no adapter yet, so the new items are dropped.
     */
    override fun appendItems(data: List<Event>) = adapter?.addItems(data) ?: Unit

    override fun addConflict(bundle: Bundle) {
        // 1244 is the result code handed back with the conflict data
        activity?.setResult(PostsShortActivity.CODE_GET_OLD, Intent().putExtras(bundle))
        // Finishing right after setResult delivers the conflict bundle to the caller and ends this
        // screen.
        activity?.finish()
    }

    override fun loadNextPage(nextPage: Int) {
        // Offline scroll events are ignored, so no page is requested.
        if (!checkNetwork()) return
        (presenter as PostsShortPresenter?)?.loadNext(nextPage + 1)
    }

    override fun getLayout(): Int = R.layout.fragment_shorts_post

    override fun initListeners() {
        view?.findViewById<TextView>(R.id.btnSearch)?.setOnClickListener { search() }
        view?.findViewById<TextView>(R.id.btnDateFrom)?.setOnClickListener {
            (presenter as PostsShortPresenter?)?.openDateDialog(activity ?: return@setOnClickListener, true)
        }
        view?.findViewById<TextView>(R.id.btnDateTo)?.setOnClickListener {
            (presenter as PostsShortPresenter?)?.openDateDialog(activity ?: return@setOnClickListener, false)
        }

        // Returns early when the search field is missing, so the text watcher is not added.
        addTextWatcherWithDrawable(R.drawable.ic_search, view?.findViewById(R.id.edtSearch) ?: return)
    }

    override fun clearSearchIfEmpty() {
        // A missing field counts as length 0, so the search is cleared in that case too.
        if ((view?.findViewById<EditText>(R.id.edtSearch)?.text?.toString()?.length ?: 0) == 0)
            clearSearch()
    }

    override fun setDate(start: Long, end: Long) {
        // Each timestamp is in epoch milliseconds and is formatted in the device locale, giving a
        // two-digit day, a short month name and a four-digit year.
        view?.findViewById<TextView>(R.id.btnDateFrom)?.text = getString(
            R.string.maps_from,
            SimpleDateFormat(TAG_DATE_FULL_FORMAT, Locale.getDefault()).format(start)
        )
        view?.findViewById<TextView>(R.id.btnDateTo)?.text = getString(
            R.string.maps_to,
            SimpleDateFormat(TAG_DATE_FULL_FORMAT, Locale.getDefault()).format(end)
        )
    }

    private fun search() {
        val query = view?.findViewById<EditText>(R.id.edtSearch)?.text.toString()
        (presenter as PostsShortPresenter?)?.setSearch(query)
        (presenter as PostsShortPresenter?)?.search()
        // Resetting the endless state after a new search makes paging restart for the new results
        // instead of continuing from the old position.
        endLess?.resetState()
    }

    companion object {
        /**
         * Pattern used by setDate for both date buttons.
         */
        const val TAG_DATE_FULL_FORMAT = "dd MMM yyyy"
    }
}
