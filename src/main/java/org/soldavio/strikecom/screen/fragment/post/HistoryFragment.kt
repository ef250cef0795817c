/*
 * Shows a list of event trees below a header row that opens a history screen, driven by a
 * presenter taken from the Kodein container with this fragment as its view. Taps on items and on
 * the header are forwarded to the presenter, which calls back openItemScreen or openHistory with a
 * bundle. That bundle becomes the extras of a new activity started through activityCallback.
 */
package org.soldavio.strikecom.screen.fragment.post

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.post.HistoryActivity
import org.soldavio.strikecom.activity.post.PostActivity
import org.soldavio.strikecom.adapter.base.OnItemClickListener
import org.soldavio.strikecom.adapter.post.HistoryAdapter
import org.soldavio.strikecom.model.EventTree
import org.soldavio.strikecom.screen.fragment.base.BaseMainListFragment
import org.soldavio.strikecom.screen.presenter.post.HistoryPresenter
import org.soldavio.strikecom.screen.view.post.HistoryView

class HistoryFragment: BaseMainListFragment<EventTree>(), HistoryView {

    init {
        // The presenter is bound in init, before any lifecycle callback, so setupAdapter and the
        // listeners can already reach it.
        presenter = App.kodein.direct.instance<HistoryView, HistoryPresenter>(arg = this)
    }

    override fun setupAdapter() {
        // The adapter receives the presenter's last map, or an empty map when there is no
        // presenter, together with the fragment's data; item clicks pass only the position back to
        // the presenter.
        adapter = (
            HistoryAdapter(
                (presenter as HistoryPresenter?)?.last ?: hashMapOf(),
                data,
                object : OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        (presenter as HistoryPresenter?)?.openItem(position)
                    }
                }
            )
        )
    }

    override fun getLayout(): Int = R.layout.fragment_history

    override fun initMode(showHide: Boolean) {
        // Passing true hides the header row and false shows it.
        view?.findViewById<RelativeLayout>(R.id.rlHistory)?.visibility = if (showHide) View.GONE else View.VISIBLE
    }

    override fun openHistory(bundle: Bundle) {
        // Opening history is skipped entirely when checkNetwork fails, while item screens below
        // open without that check.
        if (checkNetwork()) {
            val intent = Intent(activity, HistoryActivity::class.java)
            intent.putExtras(bundle)
            activityCallback.openNewActivity(intent)
        }
    }

    override fun openItemScreen(bundle: Bundle) {
        val intent = Intent(activity, PostActivity::class.java).putExtras(bundle)
        activityCallback.openNewActivity(intent)
    }

    override fun initListeners() {
        view?.findViewById<RelativeLayout>(R.id.rlHistory)?.setOnClickListener {
            (presenter as HistoryPresenter?)?.openHistory()
        }
    }
}
