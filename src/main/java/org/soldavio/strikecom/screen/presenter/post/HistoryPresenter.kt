/*
 * Builds a flattened, indented history of events for a conflict and the conflicts linked to it. It
 * starts from an Event passed in the extras. When the mode flag is false it first fetches the full
 * event, and when it is true it uses the event directly. In mode true it then works through a
 * queue of linked conflict ids, fetching them one at a time through PostManager until the queue is
 * empty. prepareData walks the root conflicts and their children depth-first on an io thread and
 * turns them into EventTree rows tagged with level and position. It hands the rows to the base
 * list on the main thread.
 */
package org.soldavio.strikecom.screen.presenter.post

import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import org.soldavio.strikecom.model.ConflictTree
import org.soldavio.strikecom.model.EventTree
import org.soldavio.strikecom.net.manager.post.PostManager
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.screen.presenter.base.BaseListPresenter
import org.soldavio.strikecom.screen.view.post.HistoryView
import org.soldavio.strikecom.util.Setting

class HistoryPresenter(view: HistoryView) :
    BaseListPresenter<EventTree>(view), PostManager.ItemListener {

    private var model: Event? = null
    /**
     * Every conflict loaded so far, keyed by conflict id. It also serves as the visited set that
     * keeps a conflict from being queued twice.
     */
    private val confEvents = HashMap<Long, ConflictTree>()
    /**
     * Queue of conflict ids still to fetch. onLoad(ConflictTree) treats index 0 as the id of the
     * response that just arrived, so only one fetch may be in flight at a time.
     */
    private var conflictIds: MutableList<Long> = ArrayList()
    /**
     * Read from the secondId extra. When true, linked conflicts are fetched and only conflicts
     * with an empty parent become roots.
     */
    private var mode: Boolean = false


    /**
     * For each level, the row count just after the final event of the latest conflict at that
     * level. For example, a root with 3 events sets last[0] = 3.
     */
    var last = HashMap<Int, Int>()
        private set

    init {
        netManager = PostManager(api, this)
    }

    override fun saveState(outState: Bundle) {
        outState.putParcelableArrayList("BUNDLE_LIST_KEY", ArrayList(data))

    }

    override fun initData(context: Context, state: Bundle?, extra: Bundle?) {
        mode = extra?.getBoolean("secondId", false) ?: false
        model = extra?.getParcelable("id")
        (view as HistoryView?)?.initMode(mode)
        // In mode false the event is reloaded in full, and the result comes back through
        // onLoad(Event?) into initData().
        if (!mode)
            loadBaseConflict()
        else
            initData()
    }

    override fun onLoad(result: Event?) {
        model = result
        initData()
    }

    override fun onLoad(model: ConflictTree) {
        // The response belongs to the head of the queue, because findOtherConflict always requests
        // conflictIds[0].
        confEvents[conflictIds[0]] = model
        conflictIds.removeAt(0)
        model.getConflicts().forEach {
            if (confEvents.containsKey(it))
                return@forEach
            conflictIds.add(it)
        }
        if (conflictIds.isEmpty())
            prepareData()
        else
            findOtherConflict()
    }

    private fun findOtherConflict() {
        netManager?.listener = this
        (netManager as? PostManager)?.getConflictOther(
            Setting.Default.ALL,
            conflictIds[0],
            setting.authToken
        )
    }

    private fun initData() {
        val tree = ConflictTree(
            model?.conflictId, model?.parentId,
            model?.childIds?.toMutableList() ?: ArrayList(),
            model?.posts ?: ArrayList()
        )
        // Without a conflict id the method returns here, and no list is ever produced.
        confEvents[tree.conflictId ?: return] = tree
        conflictIds = tree.getConflicts()
        when {
            // Outside mode only the single tree is shown, so its linked ids are not fetched.
            conflictIds.isEmpty() || !mode -> prepareData()
            else -> findOtherConflict()
        }
    }

    private fun loadBaseConflict() {
        netManager?.listener = this
        addDisposable(
            (netManager as PostManager)
                .getEventFull(Setting.Default.ALL,
                    model?.id ?: return,
                    model?.conflictId,
                    setting.authToken)
        )
    }

    /**
     * Reopens this screen with secondId true and the current event, so the linked-conflict tree
     * gets built.
     */
    fun openHistory() {
        (view as? HistoryView)?.openHistory(
            bundleOf(
                "id" to model,
                "secondId" to true,
                "extraId" to model?.conflict?.name
            )
        )
    }


    private fun prepareData() {
        Observable.fromCallable {
            val confs = ArrayList<ConflictTree>()
            confEvents.values.forEach { item ->
                if (item.isEmptyParent() || (!item.isEmptyParent() && !mode))
                    confs.add(item)
            }
            val data = ArrayList<EventTree>()

            confs.forEach conflicts@{ conflict ->
                conflict.events.forEach {
                    val eventTree = it.eventTree
                    eventTree.conflictId = conflict.conflictId
                    eventTree.level = 0
                    eventTree.isFirst = conflict.events.indexOf(it) == 0
                    eventTree.isLast = conflict.events.indexOf(it) == conflict.events.size - 1
                    eventTree.moved = 0
                    data.add(eventTree)
                    if (eventTree.isLast == true)
                        last[0] = data.size
                }
                if (conflict.childrenIds.isEmpty())
                    return@conflicts
                // Children start at level 1 with a moved offset of 0.
                addChildren(data, conflict, 1, 0)
            }
            data
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { onLoad(it) },
                onComplete = { onLoaded() }
            )
    }

    private fun addChildren(
        data: MutableList<EventTree>,
        conflict: ConflictTree,
        level: Int,
        moved: Int
    ) {
        var currentMoved = moved

        conflict.childrenIds.forEach child@{ conflictId ->
            val childConflict = confEvents[conflictId] ?: return@child
            val isLastChild =
                conflict.childrenIds.indexOf(conflictId) == conflict.childrenIds.size - 1
            childConflict.events.forEach {
                val eventTree = it.eventTree
                eventTree.conflictId = childConflict.conflictId
                eventTree.level = level
                eventTree.moved = currentMoved
                eventTree.lastLevel = isLastChild
                eventTree.isFirst = childConflict.events.indexOf(it) == 0
                eventTree.isLast = childConflict.events.indexOf(it) == childConflict.events.size - 1
                data.add(eventTree)
                if (eventTree.isLast == true)
                    this.last[level] = data.size
            }
            if (childConflict.childrenIds.isEmpty())
                return@child
            // Recursion stops beyond level 5, so conflicts nested deeper are left out of the list.
            if (level + 1 > 5) return@child
            addChildren(data, childConflict, level + 1, currentMoved)
            // After each direct child of a root, moved becomes the row count so far. Later
            // siblings' subtrees carry that offset, and deeper levels never change it.
            if (level == 1)
                currentMoved = data.size
        }
    }

    fun openItem(position: Int) {
        // Passes the row's event, its localized title and its conflict id to the item screen.
        val event = getItem(position).getEvent()
        (view as? HistoryView)?.openItemScreen(
            bundleOf(
                "id" to event.id,
                "extraId" to event.getTitle(setting.getCode()),
                "secondId" to event.conflictId,
                "page" to event
            )
        )
    }

}
