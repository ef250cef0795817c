package org.soldavio.strikecom.screen.presenter.post

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import org.soldavio.strikecom.net.manager.post.PostManager
import org.soldavio.strikecom.net.request.FavoriteRequest
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.screen.view.post.PostsView
import org.soldavio.strikecom.util.Setting

class PostsPresenter(view: PostsView)
    : BasePostsPresenter(view), PostManager.EventsListener, PostManager.AddFavoriteListener {

    private var conflictId: Long? = null

    override fun onReset() {}
    /**
     * In favorites mode the list is reloaded from the first page instead of being cleared.
     */
    override fun clearDb() {
        if (!isFavorite()) super.clearDb()
        else firstLoad()
    }

    fun getFavorites() = setting4.idsMapFavorites
    fun getRootItem(position: Int) = dataRoot.getOrNull(position)
    fun isPublished() = isPublishedMode()

    override fun isModerate() = true

    override fun initData(context: Context, bundle: Bundle?, arguments: Bundle?) {
        setFavorite(arguments?.getBoolean("page") ?: false)

        // Published mode is the default when "extraId" is absent.
        setPublished(
        if (arguments?.containsKey("extraId") == true) arguments.getBoolean("extraId", true)
        else true)

        // A present "id" scopes loading to that conflict's events and blocks openItemScreen.
        conflictId = if (arguments?.containsKey("id") == true) arguments.getLong("id")
        else null
        super.initData(context, bundle, arguments)
    }

    override fun loadNext(page: Int) {
        // Stop once the known page count has been exceeded
        if (pageCount() in 1..<page) return
        setLoadingPage(page)
        addDisposable(
            if (conflictId == null) {
                (netManager as PostManager).getFullEvents(
                    if (isPublishedMode()) setting4.code else Setting.Default.ALL,
                    isPublishedMode(),
                    isFavorite(),
                    setting4.filter,
                    page,
                    setting4.authToken
                )
            }
            else {
                (netManager as PostManager).getEvents(
                    setting4.code,
                    conflictId,
                    page,
                    setting4.authToken
                )
            }
        )
    }

    override fun onLoad(result: List<Event>, page: Int) {
        setLoadedPage(page)
        onLoadRoot(result)
    }

    override fun openItemScreen(position: Int) {
        if (conflictId != null) return
        super.openItemScreen(position)
    }

    fun openMessagesScreen(position: Int) {
        // Assumes the position is in range and the item is an Event; otherwise this throws.
        val event = dataRoot[position] as Event
        val bundle = bundleOf("id" to event, "extraId" to event.getTitle(setting4.code))
        getView()?.openMessagesScreen(bundle)
    }

    fun openShareDialog(activity: Activity, position: Int) {
        openShare(activity, dataRoot[position] as Event)
    }

    fun updateFavorite(list: List<Long>) {
        val eventList = ArrayList<Long>()
        val newsList = ArrayList<Long>()
        // Only ids of loaded items are kept. Items with a conflictId count as events and the rest
        // as news.
        for (item in dataRoot) {
            if (item.id in list) {
                if (item.conflictId != null) eventList.add(item.id)
                else newsList.add(item.id)
            }
        }
        setting4.updateEventFavorite(eventList)
        setting4.updateNewsFavorite(newsList)
        setting4.saveAll()
    }

    override fun onShareIntentReady(intent: Intent) {
        getView()?.openIntent(intent)
    }

    override fun onShareLinkReady(link: String) {
        getView()?.openShare(link)
    }

    override fun addToFavorite(request: FavoriteRequest) {
        getView()?.apply {
            // A request without a serverId is not reported to the view.
            onAddFavorite(request.position, request.serverId ?: return, request.isFavorite)
        }
    }

    fun loadAndAddItem(uuid: Long) {
        postsService.loadItemById(uuid) { list ->
            onLoadRoot(list)
            onLoaded()
        }
    }

    fun addFavoriteItemClick(position: Int, favorite: Boolean) {
        val news = dataRoot[position] as Event
        val request = FavoriteRequest()
        request.serverId = news.id
        request.isFavorite = favorite
        request.position = position
        addDisposable(
            (netManager as PostManager).addFavorite(
                setting4.code,
                request,
                news.conflictId != null,
                setting4.authToken
            )
        )
        // Local favorite state changes as soon as the request is queued, without waiting for the
        // server result.
        setting4.addOrRemoveBaseToFavorite(news.conflictId != null, news.id)
    }
}
