/*
 * Shows one event or news item and lets the user act on it. The item comes from the arguments or
 * from setModel and is shown at once. firstLoad then requests it from PostManager, and the reply
 * is saved through EventDbService before it is shown again; with no network the saved copy is read
 * back instead. The state is shared through model, uuid, mode and conflictId, and
 * initData(context, bundle, arguments) or setModel must set it before firstLoad. Favorite,
 * moderation and remove/disable requests report back through the listener overrides, which update
 * the local copy and the PostView.
 */
package org.soldavio.strikecom.screen.presenter.post

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import org.soldavio.strikecom.R
import org.soldavio.strikecom.db.fields.FieldDbService
import org.soldavio.strikecom.db.post.EventDbService
import org.soldavio.strikecom.model.ConflictTree
import org.soldavio.strikecom.net.manager.fields.FieldsManager
import org.soldavio.strikecom.net.manager.post.PostManager
import org.soldavio.strikecom.net.request.FavoriteRequest
import org.soldavio.strikecom.net.response.field.Fields
import org.soldavio.strikecom.net.response.field.Version
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.screen.presenter.base.BasePresenter
import org.soldavio.strikecom.screen.view.post.PostView
import org.soldavio.strikecom.util.DialogUtil
import org.soldavio.strikecom.util.Setting

class PostPresenter(view: PostView) : BasePresenter(view), PostManager.ItemListener,
    PostManager.AddFavoriteListener, PostManager.ModeratePostsListener, PostManager.RemoveDisablePostsListener,
    FieldsManager.LoadListener {

    /**
     * Has no backing field, so every read and write goes straight to setting.
     */
    var postSize: Float
        get() = setting.getPostSize()
        set(value) {
            setting.setPostSize(value)
        }

    init {
        // Kotlin runs initializers in declaration order, so this runs before postsService below
        // exists; it only touches api and this.
        netManager = PostManager(api, this)
    }

    private val postsService = EventDbService(db.eventDao())
    private var model: Event? = null
    private var uuid: Long? = null
    /**
     * Chooses the request in firstLoad: getEvent when true, getNews when false.
     */
    private var mode = false // true: the item is loaded as an event, false: as news
    /**
     * Sent with getEvent; firstLoad turns 0 into null before sending.
     */
    private var conflictId: Long? = null
    /**
     * The favorite state read during the last initData.
     */
    private var favoriteOld: Boolean? = null

    private fun firstLoadDb() {
        // Only the first row found is used; an empty result just hides the progress.
        postsService.loadItemById(uuid ?: return) { posts ->
            if (posts.isNotEmpty()) {
                model = posts[0]
                initAfterLoadDb()
            } else {
                showHideProgress(false)
            }
        }
    }

    private fun initAfterLoadDb() {
        showHideProgress(false)
        // Holds when isStrike is true or null. Such items need their posts: a non-empty list is
        // shown as it is, while an empty or null list first goes through loadMinPost. Items with
        // isStrike false are shown without posts.
        if (model?.isStrike != false) {
            model?.posts?.isNotEmpty()?.let {
                if (it) {
                    initData(false)
                } else {
                    loadMinPost()
                }
            } ?: loadMinPost()
            // если пуст загружаем минимум
        } else {
            initData(false)
        }
    }

    private fun initData(isShowHide: Boolean) {
        if (model != null) {
            (view as? PostView)?.setData(model, isShowHide)
            initFactory()
            favoriteOld = isFavorites()
            (view as? PostView)?.onUser(model?.user, isAdmin())
            (view as? PostView)?.initFavorite(favoriteOld ?: false)
            (view as? PostView)?.onModerating(model ?: return, setting.isUserAdmin(), setting.isUserEditor())
        }
    }

    private fun initFactory() {
        // Example: industry "Mining" and factory "North" give "Mining, [ North ]"; with only the
        // factory it gives "[ North ]"; with neither it gives an empty text.
        val factory = StringBuilder()
        if (model?.industryId != null) {
            // A missing table or id adds no name, and the factory part is still added.
            getFields()[Setting.Param.TABLE_INDYSTRIES]
                ?.get(model?.industryId ?: 0L)?.name?.let {
                    factory.append(it)
                }
        }
        if (model?.factory?.isNotEmpty() == true) {
            if (factory.isNotEmpty()) {
                factory.append(", ")
            }
            factory.append("[ ").append(model?.factory).append(" ]")
        }
        (view as? PostView)?.initIndustry(factory.toString())
    }

    private fun isFavorites(): Boolean {
        // With no uuid the item counts as not a favorite.
        return uuid?.let {
            setting.isFavorite(it)
        } ?: false
    }

    private fun loadMinPost() {
        // With no conflictId nothing is read and the view is not refreshed.
        model?.conflictId?.let {
            postsService.readConflictEventsAll(it) { list ->
                model?.posts = list.toMutableList()
                initData(false)
            }
        }
    }

    private fun removeOrDisablePost(removeOrDisable: Boolean) {
        // Sets the listener first so that onRemoveDisable comes back to this presenter; with no
        // model no request is sent.
        netManager?.listener = this@PostPresenter
        (netManager as PostManager).disableOrRemovePost(
            setting.getCode(), model ?: return,
            removeOrDisable, setting.authToken
        ).apply {
            addDisposable(this)
        }
    }

    fun addFavoriteItemClick() {
        // Users who are not signed in only see an error, and nothing is sent.
        if (setting.isNoAuth) {
            (view as? PostView)?.showMessageError(R.string.auth_error_favorite)
            return
        }
        val favorite = FavoriteRequest()
        favorite.serverId = model?.id
        // Asks for the opposite of the state stored in setting for uuid.
        favorite.favorite = !(isFavorites())
        (netManager as PostManager).addFavorite(
            setting.getCode(), favorite, model?.conflictId != null,
            setting.authToken
        ).let {
            addDisposable(it)
        }
        // The local setting is changed as soon as the request is sent, without waiting for
        // addToFavorite.
        setting.addOrRemoveBaseToFavorite(model?.conflictId != null, model?.id)
    }

    /**
     * Called with the sent request, and request.favorite picks the added or removed message.
     */
    override fun addToFavorite(request: FavoriteRequest) {
        (view as? PostView)?.addResultToFavorite(model?.id, request.favorite)
        (view as? PostView)?.showMessageError(
            if (request.favorite)
                R.string.send_favorite_post_ok else R.string.send_favorite_post_remove
        )
    }

    override fun firstLoad() {
        // Bundle.getLong gives 0 when "secondId" is absent, so 0 means no conflict and is sent as
        // null.
        if (conflictId == 0L) {
            conflictId = null
        }
        netManager?.listener = this@PostPresenter
        // With no uuid neither request is made.
        if (mode) {
            (netManager as PostManager).getEvent(
                setting.getCode(),
                uuid ?: return, conflictId, setting.authToken
            ).apply {
                addDisposable(this)
            }
        } else {
            (netManager as PostManager).getNews(
                setting.getCode(),
                uuid ?: return, setting.authToken
            ).apply {
                addDisposable(this)
            }
        }
    }

    override fun initData(context: Context, bundle: Bundle?, arguments: Bundle?) {
        // getLong gives 0 for a missing key, so uuid is null only when arguments is null.
        uuid = arguments?.getLong("id")
        model = arguments?.getParcelable<Event>("page")
        // The model's isStrike takes priority over "kind", and false is used when neither is set.
        mode = model?.isStrike ?: arguments?.getBoolean("kind", false) ?: (false)
        // While arguments is non-null this takes "secondId", with 0 meaning absent.
        conflictId = arguments?.getLong("secondId") ?: (model?.conflictId)

        // Shows the passed-in model at once, before any network reply.
        initData(false)
        loadFields()
        // The server's client versions: a newer one opens the update screen through onVersion.
        loadDeviceId(context)
        addDisposable(FieldsManager(api, this).getVersion(setting.getCode(), getDeviceId() ?: "", setting.summ))
    }

    override fun onVersion(result: Version?) {
        (view as? PostView)?.onVersion(result)
    }

    override fun onCheck(result: String?) {
        // Stores the returned version and saves all settings.
        setting.updateVersion(result)
        setting.saveAll()
    }

    override fun onLoad(result: Fields?) {
        // A null or empty result leaves the saved fields untouched; otherwise reSave replaces
        // them.
        val listData = result?.getFullList() ?: ArrayList()
        if (listData.isNotEmpty()) FieldDbService(db.fieldDao()).reSave(listData.toMutableList())
    }

    /**
     * A null reply changes nothing.
     */
    override fun onLoad(item: Event?) {
        item ?: return
        uuid?.let { uuid ->
            postsService.reSaveById(uuid, item) {
                model = item
                if (item.posts?.isNotEmpty() != true) {
                    initData(true)
                } else {
                    item.posts?.let {
                        postsService.updateItems(it) {
                            initData(true)
                        }
                    }
                }
            }
        }
    }

    override fun onLoad(item: ConflictTree) {

    }

    override fun onDisableNet() {
        super.onDisableNet()
        // With no network the presenter falls back to the copy saved in the database.
        firstLoadDb()

    }

    override fun onErrorUpdate() {
        showError(R.string.update_post_error)
    }

    fun onDisable(context: Context) {
        // Only admins can act, and only once an item has been loaded.
        if (!setting.isUserAdmin() || model == null) {
            return
        }
        // Disabling is offered only when model.mode is true; false or null ends here.
        if (model?.mode ?: return) {
            DialogUtil.showDisablePostDialog(context) { dialog, _ ->
                removeOrDisablePost(false)
                dialog?.dismiss()
            }
        } else return
    }

    fun onRemove(context: Context) {
        if (!setting.isUserAdmin()) {
            return
        }
        if (model != null) {
            DialogUtil.showRemovePostDialog(context) { dialog, _ ->
                removeOrDisablePost(true)
                dialog?.dismiss()
            }
        }
    }

    fun onEnable(context: Context) {
        if (!setting.isUserAdmin()) {
            return
        }
        // Enabling is offered only when mode is false; true or null returns.
        if (model?.mode ?: return) {
            return
        }
        DialogUtil.showModerateDialog(context) { dialog, _ ->
            if (model?.isOnlyLink == true) {
                removeOrDisablePost(true)
            } else {
                (netManager as PostManager).moderatePost(
                    setting.getCode(), model ?: return@showModerateDialog, setting.authToken
                ).apply {
                    addDisposable(this)
                }
            }
            dialog?.dismiss()
        }
    }

    override fun onModerate(item: Event?) {
        uuid ?: return
        item ?: return
        // Saves the moderated item over the local copy, then reports uuid to the view through
        // onRemove.
        postsService.reSaveById(uuid ?: return, item) {
            (view as? PostView)?.onRemove(uuid)
        }
    }

    override fun onRemoveDisable(item: Event?, removeOrDisable: Boolean?) {
        // true means remove: the local copy is deleted. false or null means disable: the returned
        // item overwrites the local copy.
        if (removeOrDisable == true) {
            postsService.removeById(uuid ?: return) {
                (view as? PostView)?.showMessageError(R.string.send_remove_post_ok, listener = { _, _ ->
                    (view as? PostView)?.onRemove(uuid)
                }, dissmiss = {
                    (view as? PostView)?.onRemove(uuid)
                }
                )
            }
        } else {
            uuid ?: return
            item ?: return
            postsService.reSaveById(uuid ?: return, item) {
                (view as? PostView)?.showMessageError(R.string.send_disable_post_ok, listener = { _, _ ->
                    (view as? PostView)?.onRemove(uuid)
                }, dissmiss = {
                    (view as? PostView)?.onRemove(uuid)
                }
                )
            }
        }
    }

    fun openEditScreen() {
        // Items without a server id cannot be edited.
        if (model?.id == null) {
            return
        }
        // Editors get the info editor with the whole model under "id" and isStrike under
        // "extraId". Others get the post editor with the numeric id under "id" and the model under
        // "extraId".
        if (setting.isUserEditor()) {
            bundleOf(
                "id" to model,
                "extraId" to (model?.isStrike)
            ).apply {
                (view as? PostView)?.openUpdateInfoPostScreen(this)
            }
        } else
            bundleOf(
                "id" to (model?.id ?: return),
                "extraId" to model
            ).apply {
                (view as? PostView)?.openUpdatePostScreen(this)
            }
    }

    fun openOldPostScreen(item: Event, disput: Long?) {
        // Uses the same keys that initData(context, bundle, arguments) reads: "id", "secondId" and
        // "page".
        bundleOf(
            "id" to item.id,
            "extraId" to item.getTitle(setting.getCode()),
            "secondId" to disput,
            "page" to item
        ).apply {
            (view as? PostView)?.openOldPostScreen(this)
        }
    }

    /**
     * Here "secondId" carries the Boolean false, not a conflict id.
     */
    fun openHistory() {
        (view as? PostView)?.openHistory(bundleOf(
            "id" to model,
            "secondId" to false,
            "extraId" to model?.conflict?.name
        ))
    }

    /**
     * position is the image's index in the model's images, the page the gallery opens.
     */
    fun openItemScreen(position: Int) {
        (view as? PostView)?.openItemScreen(bundleOf(
            "id" to model?.images,
            "page" to position
        ))
    }

    fun getModel() = model

    fun openShareDialog(activity: Activity) {
        // With no model nothing is shared.
        openShare(activity, model ?: return)
    }

    fun reload() {
        // Shows the current model first, then asks the server again.
        initData(false)
        firstLoad()
    }

    /**
     * Re-renders after the fields load, so initFactory can resolve the industry name from them.
     */
    override fun onFieldsLoaded() = reload()

    override fun onShareLinkReady(link: String) {
        (view as? PostView)?.openShare(link)
    }

    override fun onShareIntentReady(intent: Intent) {
        (view as? PostView)?.openIntent(intent)
    }

    fun openMessagesScreen() {
        bundleOf(
            "id" to model,
            "extraId" to model?.getTitle(setting.getCode())
        ).apply {
            (view as? PostView)?.openMessagesScreen(this)
        }
    }

    fun setModel(it: Event?) {
        // Resets all shared state from the given event. conflictId comes from the event itself,
        // not from arguments. No network request is made here.
        model = it
        uuid = it?.id
        mode = model?.isStrike ?: false
        conflictId = model?.conflictId
        initData(false)
        loadFields()
    }

}
