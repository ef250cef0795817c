/*
 * Turns Event records into EventItem rows for a list view and keeps the raw events in dataRoot at
 * the same indexes as the shown rows. Subclasses supply loadNext and isModerate. Network loads
 * begin with loadNext(1), while a lost network or an auth error reads the database instead. Every
 * batch passes through formatterData, which appends to dataRoot, adds date headers and mapFields
 * names, and then calls onLoad and onLoaded. Outside favorites mode, new events are also written
 * to the database.
 */
package org.soldavio.strikecom.screen.presenter.post

import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils
import androidx.core.os.bundleOf
import io.reactivex.functions.Consumer
import java.text.SimpleDateFormat
import java.util.Locale
import org.soldavio.strikecom.R
import org.soldavio.strikecom.db.post.EventDbService
import org.soldavio.strikecom.net.manager.base.BaseListener
import org.soldavio.strikecom.net.manager.post.PostManager
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.net.response.post.EventItem
import org.soldavio.strikecom.screen.presenter.base.BaseListPresenter
import org.soldavio.strikecom.screen.view.post.PostsBaseView

abstract class BasePostsPresenter(view: PostsBaseView) : BaseListPresenter<EventItem>(view),
    BaseListener {
    /**
     * Backs isFavorites and favorite; when true, database reads use the saved favorite ids and no
     * events are written.
     */
    private var isFavorite: Boolean = false
    protected val postsService: EventDbService

    /**
     * Both are set in initData, and formatterData reads them, so formatterData must not run before
     * initData.
     */
    private lateinit var newsText: String
    private lateinit var todayText: String

    /**
     * Holds the raw events in the same order as the rows in data, so a row index also finds its
     * event.
     */
    protected val dataRoot: MutableList<Event>

    protected var isFavorites: Boolean
        get() = isFavorite
        set(isFav) {
            isFavorite = isFav
        }

    val favorite: Boolean
        get() = isFavorite

    protected var isPublished: Boolean
        get() = published
        set(pub) {
            published = pub
        }

    /**
     * This initializer runs before the init block below, which then sets the value to true.
     */
    private var published = false

    abstract fun isModerate(): Boolean

    init {
        setNetManager(PostManager(api, this))
        published = true

        postsService = EventDbService(db.eventDao())
        dataRoot = mutableListOf()
    }


    abstract fun loadNext(page: Int)

    override fun firstLoad() {
        loadNext(1)
    }

    override fun initData(context: Context, bundle: Bundle?, arguments: Bundle?) {
        todayText = context.getString(R.string.messages_today)
        newsText = context.getString(R.string.send_post_news)
        // Saved state is rebuilt locally. A network load starts only when nothing is shown after
        // that, through loadFields and then onFieldsLoaded.
        if (bundle != null) {
            restoreState(bundle)
        }
        if (isDataEmpty()) {
            loadFields()
        }
    }

    override fun onFieldsLoaded() {
        firstLoad()
    }

    override fun onDisableNet() {
        firstLoadDb()
    }

    protected override fun onReAuthSucceeded() {
        // clearData also empties the database and calls firstLoad once that finishes, in addition
        // to this reload of the current page.
        clearData()
        loadNext(getPage())
    }

    protected override fun onReAuthFailed() {
        onLoad(arrayListOf())
        onLoaded()
    }

    override fun onAuthError() {
        super.onAuthError()
        firstLoadDb()
    }

    private fun firstLoadDb() {
        val read: Consumer<List<Event>> = Consumer {
            formatterData(it)
        }

        if (!isFavorites) {
            postsService.readAll(read)
        } else {
            // With no favorite ids the query is skipped, but the empty list still goes through
            // formatterData, so onLoad and onLoaded still run.
            val ids = setting.idsFavorites
            if (ids.isNotEmpty()) {
                postsService.loadItemsByIds(ids, read)
            } else {
                read.accept(mutableListOf())
            }
        }
    }

    /**
     * Merges a loaded batch. An event whose id is already in dataRoot replaces the old entry in
     * place and is dropped from the batch, and only the rest is formatted and appended. For
     * dataRoot ids [1, 2] and a batch [2, 3], index 1 takes the new 2 and only 3 becomes a row.
     */
    fun onLoadRoot(list: MutableList<Event>) {
        val iterator = dataRoot.iterator()
        while (iterator.hasNext()) {
            val oldPost = iterator.next()
            val iterator2 = list.iterator()
            while (iterator2.hasNext()) {
                val newEvent = iterator2.next()
                if (newEvent.id == oldPost.id) {
                    dataRoot[dataRoot.indexOf(oldPost)] = newEvent
                    iterator2.remove()
                }
            }
        }

        // A batch made only of known ids stops here, without onLoad or onLoaded.
        if (list.isEmpty()) {
            return
        }

        formatterData(list)

        if (list.isEmpty()) {
            return
        }

        // Only the new events are saved, and never in favorites mode.
        if (!isFavorites) {
            postsService.save(list) { _ ->

            }
        }
    }

    private fun formatterData(list: List<Event>) {
        dataRoot.addAll(list)
        val items = arrayListOf<EventItem>()
        list.forEach { event ->
            val dateText: String
            // The header uses dateSortCorrect, while the date line in the row uses dateCorrect.
            if (DateUtils.isToday(event.dateSortCorrect)) {
                dateText = todayText
            } else {
                dateText = SimpleDateFormat("E, dd MMM yyyy", Locale.getDefault()).format(event.dateSortCorrect)
            }
            // For the first event of a batch, the previous item is the last row already shown, so
            // a batch that continues today's rows adds no second Today header.
            val lastItem = (items.lastOrNull() ?: data.lastOrNull())
            // a new date header starts when the day differs from the previous item
            val isDate = dateText != lastItem?.dateTitle

            val newsName = if (!event.isStrike) {
                newsText
            } else {
                null
            }

            // Content falls back from the text for the setting's code to the link, and then to an
            // empty string.
            val eventItem = EventItem(
                event.id,
                dateText,
                isDate,
                newsName,
                mapFields["types"]?.get(event.type)?.name,
                mapFields["causes"]?.get(event.cause)?.name,
                mapFields["statuses"]?.get(event.status)?.name,
                mapFields["results"]?.get(event.result)?.name,
                event.name ?: "",
                event.getContent(setting.getCode()) ?: event.link ?: "",
                if (event.images.isNotEmpty() && event.videos.isNotEmpty()) {
                    // An event with both images and videos gets no thumbnail.
                    null
                } else {
                    // Otherwise the thumbnail is the first image, or else the first video: type 1
                    // builds a YouTube thumbnail URL from idYoutube, and other types use
                    // video.image.
                    if (event.images.isNotEmpty()) {
                        event.images[0]
                    } else {
                        if (event.videos.isNotEmpty()) {
                            val video = event.videos[0]

                            if (video.type == 1) {
                                "https://img.youtube.com/vi/${video.idYoutube}/0.jpg"
                            } else {
                                video.image
                            }
                        } else {
                            null
                        }
                    }
                },
                !isNoAuth(),
                isPublished,
                event.images.isNotEmpty(),
                event.videos.isNotEmpty(),
                isModerate(),
                event.link,
                SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(event.dateCorrect),
                event.countView
            )
            items.add(eventItem)
        }
        super.onLoad(items)
        super.onLoaded()
    }

    open fun openItemScreen(position: Int) {
        // position must be a row index, which works because dataRoot follows data index by index;
        // the event itself goes into the bundle under "page".
        with(dataRoot[position]) {
            (view as PostsBaseView?)?.openItemScreen(
                bundleOf(
                    "id" to id,
                    "extraId" to getTitle(setting.getCode()),
                    "secondId" to conflictId,
                    "page" to this
                )
            )
            // The view count is raised on the stored event, and onLoaded then refreshes the list.
            countView++
        }
        onLoaded()
    }

    protected open fun clearDb() {
        postsService.removeAll {
            firstLoad()
        }
    }

    override fun clearData() {
        // dataRoot is emptied together with the shown rows so that both lists stay aligned.
        dataRoot.clear()
        super.clearData()
        clearDb()
    }

    override fun saveState(outState: Bundle) {
        // Only the raw events are saved; restoreState rebuilds the rows and headers from them.
        outState.putParcelableArrayList("BUNDLE_LIST_KEY", ArrayList(dataRoot))
    }

    protected open fun restoreState(savedInstanceState: Bundle) {
        // Only the lists in memory are emptied: the database keeps its rows and nothing loads here.
        dataRoot.clear()
        super.clearData()
        formatterData(savedInstanceState.getParcelableArrayList("BUNDLE_LIST_KEY") ?: arrayListOf())
    }

    /**
     * Sets count on the first event matching idPost, with a null count giving 0, then refreshes
     * and re-saves that event outside favorites mode. A null idPost changes nothing.
     */
    fun updateMessages(count: Int?, idPost: Long?) {
        dataRoot.forEach {
            if (idPost != null) {
                if (it.id == idPost) {
                    it.count = count ?: 0
                    onLoaded()
                    if (!isFavorites) {
                        postsService.reSaveById(idPost, it) {}
                    }
                    return
                }
            }

        }
    }

    /**
     * Removes from the shown list and, at the same index, from dataRoot. Returning right after
     * remove ends the loop over the changed list.
     */
    fun removeItem(id: Long?) {
        data.forEach {
            val postId = it.id
            if (id != null) {
                if (postId == id) {
                    dataRoot.removeAt(data.indexOf(it))
                    data.remove(it)
                    return
                }
            }
        }
    }

}
