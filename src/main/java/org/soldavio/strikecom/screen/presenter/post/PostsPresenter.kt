/*
 * Drives a paged list of events that can show favorites, published or unpublished items, or the
 * events of one conflict, with the mode read from the arguments in initData. loadNext picks its
 * PostManager request by whether a conflict id is set, and onLoad records the page and passes
 * results to the shared root list. Favorite clicks go to PostManager and are mirrored into
 * Setting, split into event and news ids by whether an item has a conflict id. Share and favorite
 * callbacks are forwarded to the view.
 */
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

    fun onReset() {}
    override fun clearDb() {
        // In favorites mode the base clearing is skipped and firstLoad runs instead.
        if (!isFavorites) super.clearDb()
        else firstLoad()
    }

    fun getFavorites() = setting.idsMapFavorites
    fun getRootItem(position: Int) = dataRoot.getOrNull(position)
    fun isPublishedMode() = isPublished

    override fun isModerate() = true

    override fun initData(context: Context, bundle: Bundle?, arguments: Bundle?) {
        isFavorites = arguments?.getBoolean("page") ?: false

        // When extraId is absent the value defaults to true, so plain screens show published
        // items.
        isPublished =
        if (arguments?.containsKey("extraId") == true) arguments.getBoolean("extraId", true)
        else true

        // A present id turns the screen into one conflict's event list, which also makes
        // openItemScreen do nothing.
        conflictId = if (arguments?.containsKey("id") == true) arguments.getLong("id")
        else null
        super.initData(context, bundle, arguments)
    }

    override fun loadNext(page: Int) {
        // Stop once the known page count has been exceeded
        if (getMaxPage() in 1..<page) return
        setPage(page)
        addDisposable(
            if (conflictId == null) {
                (netManager as PostManager).getFullEvents(
                    if (isPublishedMode()) setting.getCode() else Setting.Default.ALL,
                    isPublishedMode(),
                    isFavorites,
                    setting.getFilter(),
                    page,
                    setting.authToken
                )
            }
            else {
                (netManager as PostManager).getEvents(
                    setting.getCode(),
                    conflictId,
                    page,
                    setting.authToken
                )
            }
        )
    }

    override fun onLoad(result: List<Event>, page: Int) {
        setMaxPage(page)
        onLoadRoot(result.toMutableList())
    }

    override fun openItemScreen(position: Int) {
        if (conflictId != null) return
        super.openItemScreen(position)
    }

    fun openMessagesScreen(position: Int) {
        val event = dataRoot[position]
        // The whole event goes in under id, and its title in the user's code goes under extraId.
        val bundle = bundleOf("id" to event, "extraId" to event.getTitle(setting.getCode()))
        getView<PostsView>()?.openMessagesScreen(bundle)
    }

    fun openShareDialog(activity: Activity, position: Int) {
        openShare(activity, dataRoot[position])
    }

    fun updateFavorite(list: List<Long>) {
        val eventList = ArrayList<Long>()
        val newsList = ArrayList<Long>()
        for (item in dataRoot) {
            // Ids that are not in the loaded root list are ignored, and items with a conflict id
            // count as events, the rest as news.
            if (item.id in list) {
                if (item.conflictId != null) eventList.add(item.id)
                else newsList.add(item.id)
            }
        }
        setting.updateEventFavorite(eventList)
        setting.updateNewsFavorite(newsList)
        setting.saveAll()
    }

    override fun onShareIntentReady(intent: Intent) {
        getView<PostsView>()?.openIntent(intent)
    }

    override fun onShareLinkReady(link: String) {
        getView<PostsView>()?.openShare(link)
    }

    override fun addToFavorite(request: FavoriteRequest) {
        getView<PostsView>()?.apply {
            // The return inside the elvis leaves addToFavorite, so the view is not told when
            // serverId is null.
            onAddFavorite(request.position, request.serverId ?: return, request.favorite)
        }
    }

    fun loadAndAddItem(uuid: Long) {
        postsService.loadItemById(uuid) { list ->
            onLoadRoot(list.toMutableList())
            onLoaded()
        }
    }

    fun addFavoriteItemClick(position: Int, favorite: Boolean) {
        val news = dataRoot[position]
        val request = FavoriteRequest()
        request.serverId = news.id
        request.favorite = favorite
        request.position = position
        addDisposable(
            (netManager as PostManager).addFavorite(
                setting.getCode(),
                request,
                news.conflictId != null,
                setting.authToken
            )
        )
        // Local favorite state changes in this same call, without waiting for the server reply.
        setting.addOrRemoveBaseToFavorite(news.conflictId != null, news.id)
    }
}
