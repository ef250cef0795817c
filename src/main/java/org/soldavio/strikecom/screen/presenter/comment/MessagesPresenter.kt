/*
 * Loads comment pages through CommentManager into the inherited list and hands results and the
 * comment count to MessagesView. The manager's callbacks change the row at the given position,
 * then refresh the view. A send is staged in shared fields: onSend puts the link attachments in
 * request and copies the files into uploads, uploadNext passes the files one at a time to
 * ImageUploadManager, onImage appends each returned url to request, and the comment goes out once
 * uploads is empty. Each new pick replaces all earlier attachments.
 */
package org.soldavio.strikecom.screen.presenter.comment

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.core.os.bundleOf
import com.jaiselrahman.filepicker.config.Configurations
import com.jaiselrahman.filepicker.model.MediaFile
import com.miguelbcr.ui.rx_paparazzo2.RxPaparazzo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.net.ApiImage
import org.soldavio.strikecom.net.manager.comment.CommentManager
import org.soldavio.strikecom.net.manager.fields.ImageUploadManager
import org.soldavio.strikecom.net.request.CommentRequest
import org.soldavio.strikecom.net.request.ComplainRequest
import org.soldavio.strikecom.net.response.comment.Comment
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.screen.fragment.base.BaseFragment
import org.soldavio.strikecom.screen.presenter.base.BaseListPresenter
import org.soldavio.strikecom.screen.view.comment.MessagesView
import org.soldavio.strikecom.util.DialogUtil
import org.soldavio.strikecom.util.Setting

/**
 * Comments of the post passed as "id" (an Event), or, without a post, the comments under
 * moderation (mode). Local images are uploaded one by one before the comment is sent with their
 * links. The comment count goes back to the view on every send and removal.
 */
class MessagesPresenter(view: MessagesView) : BaseListPresenter<Comment>(view),
    CommentManager.LoadListener, ImageUploadManager.LoadListener {

    private val apiImage: ApiImage by App.kodein.instance()
    /**
     * The manager answers through this presenter's CommentManager.LoadListener methods.
     */
    private val manager = CommentManager(api, this)

    private var post: Event? = null
    private var mode = false
    /**
     * Starts from the post's count, takes the server's count on each loaded page, and moves by one
     * on each send or removal.
     */
    private var count = 0

    // Attachments of the next comment: local files (picker or camera) or pasted links
    private val files = mutableListOf<File>()
    private val urls = mutableListOf<String>()
    /**
     * Files still waiting to upload for the comment being sent; onError empties it.
     */
    private val uploads = mutableListOf<File>()
    /**
     * The comment being built while images upload; each returned url goes into its images.
     */
    private var request: CommentRequest? = null
    /**
     * Reason id last picked in the complaint dialog; onComplain adds it to the comment when the
     * server answers.
     */
    private var complainId: Long = 0

    fun getMode(): Boolean = mode

    /**
     * With a saved bundle the list comes back from it and no request is made; without one, the
     * first page loads only if the list is empty. Fields load in both cases.
     */
    override fun initData(context: Context, bundle: Bundle?, arguments: Bundle?) {
        post = arguments?.getParcelable("id")
        mode = post == null
        count = post?.count ?: 0
        loadFields()
        bundle?.let { onLoad(it.getParcelableArrayList<Comment>(BUNDLE_LIST_KEY) ?: ArrayList()) }
        if (bundle == null && isDataEmpty()) firstLoad()
    }

    override fun saveState(outState: Bundle) {
        outState.putParcelableArrayList(BUNDLE_LIST_KEY, ArrayList(data))
    }

    override fun firstLoad() {
        loadNext(1)
    }

    fun loadNext(page: Int) {
        // Returns without a request when getMaxPage() is below page, e.g. 3 < 4.
        if (getMaxPage() < page) return
        setPage(page)
        addDisposable(
            if (mode) manager.getComplains(setting.getCode(), page, setting.authToken)
            else manager.getComments(setting.getCode(), post?.id, isEvent(null), page, setting.authToken)
        )
    }

    /**
     * Every comment gets the left-hand message layout; in moderation mode the server's comment
     * size is ignored and count stays as it was.
     */
    override fun onLoad(result: List<Comment>, page: Int, commentSize: Int) {
        setMaxPage(page)
        if (!mode) count = commentSize
        result.forEach { it.type = R.layout.item_message_left }
        onLoad(result.toMutableList())
        getView<MessagesView>()?.showHideNoData(isDataEmpty())
    }

    fun openItemScreen(position: Int) {
        val item = getItem(position)
        // Carries the comment's post id, whether it is an event, the conflict id and the whole
        // post under "page"; without a post the last two are null.
        getView<MessagesView>()?.openItemScreen(
            bundleOf(
                "id" to getPostId(item),
                "kind" to isEvent(item),
                "secondId" to post?.conflictId,
                "page" to post
            )
        )
    }

    fun onComplain(activity: Activity, position: Int) {
        val item = getItem(position)
        // With no complaint reasons among the loaded fields, no dialog opens.
        val list = getFieldsOfType(Setting.Param.TABLE_COMPLAIN)?.values?.toList() ?: return
        DialogUtil.showComplainsDialog(activity, list, object : DialogUtil.Companion.ListenerDialogList {
            override fun onSelectItem(index: Int, dialog: DialogInterface) {
                complainId = list[index].id
                addDisposable(
                    manager.sendComplain(
                        setting.getCode(), getPostId(item), item, ComplainRequest(complainId),
                        isEvent(item), position, setting.authToken
                    )
                )
            }
        })
    }

    fun onEditItem(activity: Activity, position: Int) {
        val item = getItem(position)
        DialogUtil.showUpdateMessageDialog(activity, position, item.images, item.content, MessagesEditItemListener(item, this))
    }

    fun onUpdate(item: Comment, position: Int, input: String?) {
        // Copies the comment's current images, so only the text changes; item.id is passed where a
        // new comment passes null.
        val request = CommentRequest().apply {
            content = input
            images.addAll(item.images)
        }
        addDisposable(
            manager.sendComment(
                setting.getCode(), getPostId(item), item.id, request, isEvent(item), position, setting.authToken
            )
        )
    }

    // The admin has checked the comment: its complaints are dropped from the row
    fun onChecked(position: Int) {
        getItem(position).clearComplain()
        getView<MessagesView>()?.showContent()
    }

    /**
     * The row is removed only when the manager answers, in onRemoved.
     */
    fun onRemove(position: Int) {
        val item = getItem(position)
        addDisposable(
            manager.removeComment(setting.getCode(), getPostId(item), item, position, isEvent(item), setting.authToken)
        )
    }

    fun setFiles(list: List<MediaFile>) {
        // Picker entries without a path are dropped and links are cleared; the view gets the first
        // file and the file count.
        setAttachments(list.mapNotNull { file -> file.path?.let { File(it) } }, listOf())
        getView<MessagesView>()?.initFile(files.firstOrNull(), files.size)
    }

    fun addToImage(list: List<String>) {
        // Links replace the chosen files, since setAttachments always leaves one of the two lists
        // empty.
        setAttachments(listOf(), list)
    }

    fun openImage() {
        // At most MAX_IMAGES images per pick, and zero-size files are skipped.
        getView<MessagesView>()?.openFile(
            Configurations.Builder()
                .setShowImages(true)
                .setSingleChoiceMode(false)
                .setSkipZeroSizeFiles(true)
                .setMaxSelection(MAX_IMAGES)
                .build()
        )
    }

    fun openCamera(fr: BaseFragment) {
        // A photo replaces every attachment; a response without a file changes nothing, and a
        // failure only shows the error.
        addDisposable(
            RxPaparazzo.single(fr)
                .usingCamera()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val file = response.data()?.file ?: return@subscribe
                    setAttachments(listOf(file), listOf())
                    getView<MessagesView>()?.initFile(file, 1)
                }, { showError(R.string.base_error) })
        )
    }

    fun onSend(msg: String) {
        // Nothing happens with blank text and no attachment. files is copied, not moved, so the
        // attachments stay set after sending.
        if (msg.isBlank() && files.isEmpty() && urls.isEmpty()) return
        request = CommentRequest().apply {
            content = msg
            images.addAll(urls)
        }
        uploads.clear()
        uploads.addAll(files)
        uploadNext()
    }

    // Uploads the next local image, and sends the comment once none is left
    private fun uploadNext() {
        if (uploads.isEmpty()) {
            // Sent with no comment id and position 0; a null request sends nothing.
            addDisposable(
                manager.sendComment(
                    setting.getCode(), post?.id, null, request ?: return, isEvent(null), 0, setting.authToken
                )
            )
            return
        }
        // Files go in pick order; ImageUploadManager answers through onImage or onError.
        addDisposable(ImageUploadManager(apiImage, this).uploadImage(uploads.removeAt(0)))
    }

    override fun onImage(url: String) {
        request?.images?.add(url)
        uploadNext()
    }

    override fun onError() {
        // The remaining files are dropped and no comment is sent; request keeps the urls gathered
        // so far.
        uploads.clear()
        showError(R.string.base_error)
    }

    override fun onSend(result: Comment?) {
        result ?: return
        result.type = R.layout.item_message_left
        // The new comment goes on top and count rises, e.g. 7 to 8.
        addItem(0, result)
        count++
        getView<MessagesView>()?.onSend(count, post?.id)
    }

    override fun onUpdate(result: Comment?, position: Int) {
        result ?: return
        result.type = R.layout.item_message_left
        // Replaces the row in place with the server's version.
        setItem(position, result)
        getView<MessagesView>()?.onUpdate()
    }

    override fun onRemoved(result: Comment?, position: Int) {
        // Runs even when result is null: the row is removed and count falls by one.
        removeItem(position)
        count--
        getView<MessagesView>()?.onRemove(count, post?.id)
    }

    override fun onComplain(result: Comment?, position: Int) {
        result?.addComplain(complainId)
        getView<MessagesView>()?.showContent()
    }

    private fun setAttachments(newFiles: List<File>, newUrls: List<String>) {
        files.clear()
        files.addAll(newFiles)
        urls.clear()
        urls.addAll(newUrls)
    }

    /**
     * The shown post's id wins; in moderation mode each comment's own idPost is used.
     */
    private fun getPostId(item: Comment?): Long? = post?.id ?: item?.idPost

    // Comments of a conflict event go to "events", the others to "news"
    private fun isEvent(item: Comment?): Boolean = post?.let { it.conflictId != null } ?: item?.isEvent() ?: false

    companion object {
        private const val MAX_IMAGES = 4
    }
}
