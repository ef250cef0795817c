/*
 * Drives the screen that creates or edits an event post, which is either a conflict (kind true) or
 * news (kind false). initData reads the arguments and starts a chain of local reference-list
 * loads, one table per callback, which ends in firstLoad; firstLoad copies the loaded post into
 * presenter state and requests its content. The view pushes user input through the setters and
 * then calls the public sendPost, which builds a SendPostRequest, removes the old event if the
 * kind changed, and uploads queued image files one at a time before sending the post or the news.
 * Results from PostManager and ImageUploadManager come back through the listener overrides, which
 * update local storage, settings and the view.
 */
package org.soldavio.strikecom.screen.presenter.post

import android.content.Context
import android.os.Bundle
import android.util.Patterns
import android.webkit.URLUtil
import androidx.core.os.bundleOf
import io.reactivex.disposables.Disposable
import java.io.File
import java.util.Calendar
import java.util.Locale
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.db.fields.FieldDbService
import org.soldavio.strikecom.db.post.EventDbService
import org.soldavio.strikecom.net.ApiImage
import org.soldavio.strikecom.net.manager.fields.ImageUploadManager
import org.soldavio.strikecom.net.manager.post.PostManager
import org.soldavio.strikecom.net.request.SendConflictRequest
import org.soldavio.strikecom.net.request.SendPostRequest
import org.soldavio.strikecom.net.response.address.BaseAddress
import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.net.response.post.Conflict
import org.soldavio.strikecom.net.response.post.Content
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.net.response.post.Video
import org.soldavio.strikecom.screen.presenter.base.BaseImagePresenter
import org.soldavio.strikecom.screen.view.post.SendPostView
import org.soldavio.strikecom.util.DialogUtil
import org.soldavio.strikecom.util.Setting.Default
import org.soldavio.strikecom.util.Setting.Param.TABLE_CAUSES
import org.soldavio.strikecom.util.Setting.Param.TABLE_COUTRIES
import org.soldavio.strikecom.util.Setting.Param.TABLE_INDYSTRIES
import org.soldavio.strikecom.util.Setting.Param.TABLE_NETWORKS
import org.soldavio.strikecom.util.Setting.Param.TABLE_RESULTS
import org.soldavio.strikecom.util.Setting.Param.TABLE_STATUSES
import org.soldavio.strikecom.util.Setting.Param.TABLE_TYPES

class SendPostPresenter(view: SendPostView) : BaseImagePresenter(view), PostManager.SendPostsListener,
    PostManager.EventsListener, PostManager.ContentListener, PostManager.AddressListener,
    PostManager.RemoveDisablePostsListener, ImageUploadManager.LoadListener {

    private val apiImage: ApiImage by App.kodein.instance()

    /**
     * Reads the reference lists (types, networks, causes and so on) that fill the form's pickers.
     */
    private val dbManager = FieldDbService(db.fieldDao())
    /**
     * Built by the public sendPost and kept across the image-upload callbacks. onReAuthSucceeded
     * reuses it, so a retry sends the same request.
     */
    private var request: SendPostRequest? = null
    /**
     * The event being edited. Null means a new post, and onSend branches on this.
     */
    private var post: Event? = null
    private var conflict: Conflict? = null
    /**
     * The conflict the post had when loaded. Comparing against it shows whether the kind changed,
     * and addOldPost restores it when branching.
     */
    private var conflictOld: Conflict? = null
    private var postsConflictOld: List<Event> = arrayListOf()

    private var lat: Double? = null
    private var lng: Double? = null
    private var area: BaseAddress? = null
    private var region: BaseAddress? = null
    private var country: FieldItem? = null
    private var address: String? = null
    /**
     * The edited event's id from the "id" argument. It is used as the send id and as the key for
     * local removal and re-saving.
     */
    private var uuid: Long? = null
    private var desc: Content? = null
    private var dateSelected: Calendar? = null
    private var kind: Boolean? = null //true - conflict, false - news
    private val postsService = EventDbService(db.eventDao())
    /**
     * Queue of local images to upload. files[0] is always the file currently being uploaded.
     */
    private val files = arrayListOf<File>()
    private var imageUploadManager: ImageUploadManager? = null

    init {
        // Registers this presenter as the listener. Every later cast of netManager to PostManager
        // relies on this assignment.
        netManager = PostManager(api, this)
    }

    override fun initData(context: Context, bundle: Bundle?, arguments: Bundle?) {
        // The containsKey check is needed because Bundle.getLong returns 0 for a missing key, and
        // 0 would look like a real id.
        uuid = if (arguments != null && arguments.containsKey("id")) arguments.getLong("id") else null
        post = arguments?.getParcelable<Event>("extraId")
        initTypes()
    }

    private fun initData() {
        // Without a post, post?.conflict is null, so kind starts as false (news).
        kind = post?.conflict != null
        lat = post?.lat
        lng = post?.lng
        conflict = post?.conflict
        conflictOld = post?.conflict
        postsConflictOld = post?.posts ?: arrayListOf()
        post?.let {
            // dateEvent is copied into the calendar's millisecond field unchanged, even if it
            // holds seconds (see showDateDialog).
            dateSelected = Calendar.getInstance().also { calendar -> calendar.timeInMillis = it.dateEvent }
        }
        getView<SendPostView>()?.initData(post)
        getView<SendPostView>()?.setDate(dateSelected?.timeInMillis)
        getView<SendPostView>()?.initOldPost(post?.posts ?: arrayListOf())
        getView<SendPostView>()?.showHideProgress(false)
    }

    /**
     * Each init* method loads one table and calls the next one from its callback. The view
     * therefore receives the lists in a fixed order, and firstLoad runs only after countries have
     * loaded.
     */
    private fun initTypes() {
        dbManager.loadListByType(TABLE_TYPES) {
            getView<SendPostView>()?.setTypes(it)
            initNetworks()
        }
    }

    private fun initNetworks() {
        dbManager.loadListByType(TABLE_NETWORKS) {
            getView<SendPostView>()?.setNetworks(it)
            initCauses()
        }
    }

    private fun initCauses() {
        dbManager.loadListByType(TABLE_CAUSES) {
            getView<SendPostView>()?.setCauses(it)
            initStatuses()
        }
    }

    private fun initStatuses() {
        dbManager.loadListByType(TABLE_STATUSES) {
            getView<SendPostView>()?.setStatuses(it)
            initResults()
        }
    }

    private fun initResults() {
        dbManager.loadListByType(TABLE_RESULTS) {
            getView<SendPostView>()?.setResults(it)
            initIndustries()
        }
    }

    private fun initIndustries() {
        dbManager.loadListByType(TABLE_INDYSTRIES) {
            getView<SendPostView>()?.setIndustries(it)
            initCountries()
        }
    }

    private fun initCountries() {
        dbManager.loadListByType(TABLE_COUTRIES) {
            getView<SendPostView>()?.setCountries(it)
            firstLoad()
        }
    }

    override fun firstLoad() {
        initData()
        // For a new post there is no id, so no content is requested, though initData has already
        // filled the view. kind == true picks conflict content.
        addDisposable((netManager as PostManager).getContent(Default.ALL, kind == true, post?.id ?: return, setting.authToken))
    }

    override fun onAddress(result: List<BaseAddress>, type: Int) {
        getView<SendPostView>()?.onAddress(result, type)
    }

    /**
     * An upload failure restarts the upload of the same head file.
     */
    override fun onError() {
        uploadFile(files[0])
    }

    private fun updateEvent() {
        addDisposable(
            (netManager as PostManager).updateEvent(
                setting.getCode(),
                uuid ?: return,
                request ?: return,
                setting.authToken
            )
        )
    }

    private fun updateEventChangeConflict() {
        addDisposable((netManager as PostManager).updateEventChangeConflict(setting.getCode(), request ?: return,
            conflictOld?.id, setting.authToken))
    }

    override fun onErrorUpdate() {
        showError(R.string.update_post_error)
    }

    /**
     * An empty URL is ignored and the queue is not advanced. The URL is appended only when
     * request.images is non-null.
     */
    override fun onImage(url: String) {
        if (url.isEmpty()) return
        request?.images = request?.images?.plus(url)

        if (uploadNext()) {
            return
        }

        sendPost()
    }

    /**
     * Deletes the uploaded file from disk and dequeues it. Returns true if another upload was
     * started. With two files, the first call starts the second upload and returns true; the next
     * call returns false.
     */
    private fun uploadNext(): Boolean {
        files[0].delete()
        files.removeAt(0)

        if (files.isNotEmpty()) {
            uploadFile(files[0])
            return true
        }
        return false
    }

    private fun sendPost() {
        // A post whose kind was changed is sent as a new post (the old one is removed), so no id.
        val id = if (kind == (conflictOld != null)) uuid else null
        // A conflict is sent together with its conflict id and a SendConflictRequest wrapping the
        // conflict and desc. If request is null, nothing is sent.
        val disposable: Disposable? = if (kind == true) {
            (netManager as PostManager).sendPost(
                setting.getCode(),
                id,
                request ?: return,
                conflict?.id, SendConflictRequest(conflict, desc),
                setting.authToken
            )
        } else {
            (netManager as PostManager).sendNews(setting.getCode(), id, request ?: return, setting.authToken)
        }

        addDisposable(disposable)
    }

    /**
     * Events of the current conflict replace the post's attached list and the view's list.
     */
    override fun onLoad(list: List<Event>, page: Int) {
        post?.posts = list.toMutableList()
        getView<SendPostView>()?.initOldPost(list)
    }

    override fun onLoad(result: Content?) {
        desc = result
    }

    /**
     * After the server confirms removal, the local copy under uuid is deleted as well.
     */
    override fun onRemoveDisable(item: Event?, removeOrDisable: Boolean?) {
        if (removeOrDisable == true) {
            val uuId = uuid ?: return
            postsService.removeById(uuId)
        }
    }

    /**
     * this.post == null means a new post. Non-admins get their reward counter incremented and
     * saved, and the confirmation text depends on the admin flag.
     */
    override fun onSend(post: Event?) {
        if (this.post == null) {
            //New
            if (!setting.isUserAdmin()) {
                setting.incrReward()
                setting.saveAll()
            }

            getView<SendPostView>()?.showMessageError(if (setting.isUserAdmin()) R.string.send_post_ok_admin else R.string.send_post_ok,
                { _,_ -> getView<SendPostView>()?.onSend(setting.isUserAdmin())}, {getView<SendPostView>()?.onSend(setting.isUserAdmin())})
        } else {
            // When the server returned a different id for an edited post that was a favorite, the
            // favorite calls are made for both the old uuid and the new id, then saved.
            if (uuid != post?.id && setting.isFavorite(uuid)) {
                setting.addOrRemoveBaseToFavorite(post?.conflict != null, uuid)
                setting.addOrRemoveBaseToFavorite(post?.conflict != null, post?.id)
                setting.saveAll()
            }
            this.post = post
            post?.let {
                // Replaces the local record keyed by uuid, or by the returned id when uuid is
                // null. The message is shown only after the save callback.
                postsService.reSaveById(uuid ?: it.id, it) {
                    getView<SendPostView>()?.showMessageError(if (uuid == null) R.string.send_post_ok_admin else R.string.send_update_post_ok,
                        { _,_ -> getView<SendPostView>()?.onSend(true)}, {getView<SendPostView>()?.onSend(true)})}
            }
        }
    }

    fun showDateDialog(context: Context) {
        val time = Calendar.getInstance().timeInMillis
        // the stored date may be in seconds or in milliseconds
        val factor = if (time / (dateSelected?.timeInMillis ?: time) >= FACTOR_DATE) FACTOR_DATE else 1
        DialogUtil.showBaseCalendarDialog(context, (dateSelected?.timeInMillis ?: time) * factor, null, time) { _, year, month, day ->
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month)
            calendar.set(Calendar.DAY_OF_MONTH, day)
            if (dateSelected == null) {
                dateSelected = Calendar.getInstance()
            }
            dateSelected?.timeInMillis = calendar.timeInMillis
            // dateSelected stores milliseconds, but the view is given seconds.
            getView<SendPostView>()?.setDate(calendar.timeInMillis / FACTOR_DATE)
        }
    }

    override fun setImageBase(img: File?) {
        // Only existing files not already queued are added. Progress is hidden in every case.
        if (img != null && img.exists() && !files.contains(img)) {
            files.add(img)
            getView<SendPostView>()?.addImageToAdapter(img.path)
        }
        showHideProgress(false)
    }

    override fun onReAuthSucceeded() {
        // After re-authentication, a pending send is retried if both a conflict and a request
        // exist; otherwise the conflict's events are reloaded.
        if (conflict != null && request != null) {
            sendPost()
        } else {
            loadEvents()
        }
    }

    private fun loadEvents() {
        netManager?.listener = this
        // Without a conflict id no request is made. Results arrive in onLoad(list, page).
        addDisposable((netManager as PostManager).getEvents(Default.ALL, conflict?.id ?: return, setting.authToken))
    }

    private fun removeEvent() {
        netManager?.listener = this
        // Does nothing when there is no post. Completion is reported to onRemoveDisable.
        addDisposable((netManager as PostManager).disableOrRemovePost(setting.getCode(), post ?: return, true, setting.authToken))
    }

    private fun uploadFile(file: File) {
        // A missing file is dropped and the next queued file is tried instead; past the last one
        // the post is sent.
        if (!file.exists()) {
            if (!uploadNext()) sendPost()
            return
        }

        // A new manager is created for each file, with this presenter as its listener.
        imageUploadManager = ImageUploadManager(apiImage, this)
        imageUploadManager?.uploadImage(file)
    }

    fun openEditScreen() {
        // The edit screen receives the post, kind and content under "id", "extraId" and
        // "secondId".
        val bundle = bundleOf(
            "id" to post,
            "extraId" to kind,
            "secondId" to desc
        )
        getView<SendPostView>()?.openUpdateInfoPostScreen(bundle)
    }

    fun openLocationScreen() {
        getView<SendPostView>()?.openLocationScreen(
            bundleOf(
                "latitude" to (lat ?: EMPTY),
                "longitude" to (lng ?: EMPTY),
                "extraId" to address
            )
        )
    }

    /**
     * Region search is scoped to the selected country id. Results reach onAddress, which forwards
     * them to the view.
     */
    fun searchRegion(it: String?) {
        clearDisposables()
        netManager?.listener = this
        addDisposable(
            (netManager as PostManager).getRegions(
                it,
                country?.id,
                setting.getCode()
            )
        )
    }

    /**
     * Area search is scoped to the selected region id.
     */
    fun searchArea(it: String?) {
        clearDisposables()
        netManager?.listener = this
        addDisposable(
            (netManager as PostManager).getLocality(
                it,
                region?.id,
                setting.getCode()
            )
        )
    }

    fun setCountry(it: FieldItem?) {
        // Region and area depend on the country, so the view clears them only when the id actually
        // changes.
        if (country?.id != it?.id) {
            getView<SendPostView>()?.clearArea()
            getView<SendPostView>()?.clearRegion()
        }
        country = it
    }

    fun setRegion(it: BaseAddress?) {
        region = it
    }

    fun setArea(it: BaseAddress?) {
        area = it
    }

    /**
     * Null clears the date. sendPost then falls back to the current time.
     */
    fun setDate(date: Long?) {
        if (date != null) {
            dateSelected = Calendar.getInstance().also { it.timeInMillis = date }
        } else {
            dateSelected = null
        }
        getView<SendPostView>()?.setDate(dateSelected?.timeInMillis)
    }

    fun getModel(): Event? {
        return post
    }

    fun isCheckPost(link: String?, videos: List<Video>?, images: List<String>?) {
        val title = desc?.title
        val content = desc?.contentRu
        // Sending is enabled when a title, Russian content and at least one video or image exist,
        // or when the source is valid. For admins isValidSource is always true, so the button is
        // always active.
        getView<SendPostView>()?.onSendActive((
                !title.isNullOrEmpty() && !content.isNullOrEmpty() && (!videos.isNullOrEmpty() || !images.isNullOrEmpty()))
                || isValidSource(link))
    }

    private fun isValidSource(link: String?): Boolean {
        return setting.isUserAdmin() || (!link.isNullOrEmpty() && URLUtil.isValidUrl(link))
    }

    fun sendPost(
        link: String?,
        factory: String?,
        videos: List<Video>? = null,
        images: List<String>? = null,
        socialIds: List<Long>? = null,
        type: Long?,
        status: Long?,
        result: Long?,
        industry: Long?,
        cause: Long?,
        tags: List<String>?,
        kind: Boolean,
        published: Boolean
    ) {
        val title = desc?.title
        val content = desc?.contentRu
        // The post is rejected only when title, valid source, content, videos and queued files are
        // all missing.
        if (title.isNullOrEmpty() && !isValidSource(link)&& content.isNullOrEmpty() && videos.isNullOrEmpty() && files.isEmpty()) {
            getView<SendPostView>()?.showMessageError(R.string.send_post_error_fields)
            return
        }

        // A conflict needs a factory and a location. The location check fails only when both lat
        // and lng are null.
        if (kind && factory.isNullOrEmpty() || (kind && lat == null && lng == null)) {
            getView<SendPostView>()?.showMessageError(R.string.send_post_error_fields)
            return
        }

        // Compares the kind before this call with the requested one. The result decides whether
        // the old event is removed.
        val anotherKind = this.kind != kind
            this.kind = kind
        request = SendPostRequest().also {
            it.titleRu = desc?.title?.ifEmpty { null }
            it.contentRu = desc?.contentRu?.ifEmpty { null }
            it.titleEn = desc?.titleEn?.ifEmpty { null }
            it.contentEn = desc?.contentEn?.ifEmpty { null }
            it.titleEs = desc?.titleEs?.ifEmpty { null }
            it.contentEs = desc?.contentEs?.ifEmpty { null }
            it.titleDe = desc?.titleDe?.ifEmpty { null }
            it.contentDe = desc?.contentDe?.ifEmpty { null }
            it.link = link?.ifEmpty { null }
            val time = Calendar.getInstance().timeInMillis
            // The request date is in seconds. A millisecond value gives a ratio below 1000 and is
            // divided by 1000; a value already in seconds gives a ratio of at least 1000 and is
            // kept.
            it.date = (dateSelected?.timeInMillis ?: time) / if (time / (dateSelected?.timeInMillis
                    ?: time) >= FACTOR_DATE) 1 else FACTOR_DATE
            if (kind) {
                it.localityId = area?.id
                it.type = type ?: it.type
                it.status = status ?: it.status
                it.conflictId = conflict?.id
                // When neither an old nor a current conflict exists, a new Conflict is created and
                // named from the title in the app's language code.
                if (conflictOld == null && conflict == null) {
                    conflict = Conflict().also { item ->
                        item.name = when (setting.getCode()) {
                            Default.EN -> desc?.titleEn
                            Default.ES, Default.GL -> desc?.titleEs
                            Default.DE -> desc?.titleDe
                            else -> desc?.title
                        }
                        // Falls back to now in seconds when the request has no date.
                        item.dateStart = it.date ?: (Calendar.getInstance().timeInMillis / FACTOR_DATE)
                    }
                }
                conflict?.company = factory
                // Null inputs keep the conflict's existing values.
                conflict?.industryId = industry ?: conflict?.industryId
                conflict?.result = result ?: conflict?.result
                conflict?.cause = cause ?: conflict?.cause
                conflict?.lat = lat ?: conflict?.lat
                conflict?.lng = lng ?: conflict?.lng
            }

            it.lat = lat ?: conflict?.lat
            it.lng = lng ?: conflict?.lng
            it.publishTo = socialIds
            it.tags = tags?.ifEmpty { null }
            // With no videos given, the field keeps the given null or empty value if the post had
            // videos; otherwise it becomes a new empty list.
            it.videos = if (videos.isNullOrEmpty()) {
                if (!post?.videos.isNullOrEmpty()) videos else arrayListOf()
            } else {
                videos
            }
            it.videos?.forEach { video ->
                if (video.isYouTube == true) {
                    // YouTube links are rebuilt from correctLink.
                    video.link = "https://youtu.be/" + video.correctLink
                }
            }
            // Only URLs matching WEB_URL are kept. The lowercased copy is used only for matching;
            // the original string is stored.
            it.images = images?.filter { url -> Patterns.WEB_URL.matcher(url.lowercase(Locale.getDefault())).matches() }?.toMutableList()
            // Edits use the given flag. New posts are published only when isAdmin equals 1.
            it.published = if (post != null) published else setting.isAdmin == 1
        }

        // A kind change removes the old event. The send path then passes a null id, so a new post
        // is created.
        if (anotherKind) {
            removeEvent()
        }

        // Uploads run first, and the final send happens from onImage or uploadFile once the queue
        // is empty.
        if (files.isNotEmpty()) {
            uploadFile(files[0])
        } else {
            sendPost()
        }
    }

    fun addOldPost(item: Event?, joinOrBranch: Boolean) {
        // Join (true) adopts the chosen item's conflict with branchId cleared. Branch (false)
        // restores the original conflict and sets branchId to the item's id.
        if (joinOrBranch) {
            conflict = item?.conflict
            conflict?.branchId = null
        } else {
            conflict = conflictOld
            conflict?.branchId = item?.id
        }
        // Without a conflict the attached list is cleared locally; otherwise it is reloaded from
        // the server.
        if (conflict == null) {
            post?.posts = arrayListOf()
            getView<SendPostView>()?.initOldPost(arrayListOf())
        } else {
            loadEvents()
        }
    }

    fun addAddress(lat: Double?, lng: Double?, address: String?) {
        // These coordinates feed the conflict-location check and the request's lat and lng.
        this.address = address
        this.lat = lat
        this.lng = lng
    }

    fun openOldPostScreen(joinOrBranch: Boolean) {
        // Passes the current post id in a long array, which is empty for a new post.
        getView<SendPostView>()?.openOldPostScreen(bundleOf("id" to ArrayList<Long>().also { item -> post?.id?.let { item.add(it) } }.toLongArray(), "extraId" to joinOrBranch))
    }

    fun setContent(item: Content?) {
        // desc supplies the titles and contents used by the checks and by the request.
        desc = item
    }

    companion object {
        /**
         * Milliseconds per second, used for every seconds/milliseconds conversion of dates.
         */
        private const val FACTOR_DATE = 1000
    }
}
