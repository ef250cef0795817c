/*
 * Shows a paged list of comments with a message composer and attachment menu at the bottom, and
 * reports changes back to the hosting activity through setResult. The MessagesPresenter is
 * resolved at construction with this fragment as its view; the presenter does the data work and
 * calls back through the MessagesView overrides (onSend, onUpdate, onRemove, initFile, openFile,
 * openItemScreen). The btnAdd view's tag holds a Boolean for the attachment menu, written only
 * through showHideComment and read by the toggle listener and hideExtraMenu, so initListeners must
 * set it before either can run. Attachments arrive from three paths (file picker result, typed
 * URLs, presenter gallery and camera) and are cleared after each send or update.
 */
package org.soldavio.strikecom.screen.fragment.comment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.URLUtil
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.jaiselrahman.filepicker.activity.FilePickerActivity
import com.jaiselrahman.filepicker.config.Configurations
import com.jaiselrahman.filepicker.model.MediaFile
import com.makeramen.roundedimageview.RoundedImageView
import java.io.File
import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.comment.MessagesActivity
import org.soldavio.strikecom.activity.other.GalleryActivity
import org.soldavio.strikecom.activity.post.PostActivity
import org.soldavio.strikecom.adapter.comment.CommentAdapter
import org.soldavio.strikecom.net.response.comment.Comment
import org.soldavio.strikecom.screen.fragment.base.BaseSwipeMainListFragment
import org.soldavio.strikecom.screen.presenter.comment.MessagesPresenter
import org.soldavio.strikecom.screen.view.comment.MessagesView
import org.soldavio.strikecom.util.loadImage

class MessagesFragment : BaseSwipeMainListFragment<Comment>(), MessagesView {
    init {
        // Resolved in init, before any lifecycle callback, so every later getPresenter call can
        // reach it; the binding receives this fragment as its MessagesView argument.
        presenter = App.kodein.direct.instance<MessagesView, MessagesPresenter>(arg = this)
    }

    companion object {
        /**
         * Request code for the file picker; onActivityResult reads picked files only when it sees
         * this code.
         */
        private const val RESULT_CODE_FILE = 2001
    }

    override fun getLayout(): Int {
        return R.layout.fragment_messages
    }

    override fun setupAdapter() {
        // A missing presenter counts as mode false here, and as not authorized on the next line.
        val mode = getPresenter<MessagesPresenter>()?.getMode() == true
        val isAuth = getPresenter<MessagesPresenter>()?.isNoAuth() == false

        // The composer row and its button are shown only when mode is false.
        view?.findViewById<RelativeLayout>(R.id.rlMessages)?.visibility =
            if (!mode) View.VISIBLE else View.GONE
        view?.findViewById<View>(R.id.vBtn)?.visibility =
            if (!mode) View.VISIBLE else View.GONE

        // Unauthorized users see the empty text followed by the auth error; authorized users see
        // only the empty text.
        view?.findViewById<TextView>(R.id.txtNoData)?.text =
            if (!isAuth) getString(R.string.messages_is_empty) + " " + getString(R.string.messages_auth_error)
            else getString(R.string.messages_is_empty)

        // The adapter is built only while attached to an activity; otherwise the previous adapter
        // stays in place.
        activity?.let {
            val adapter = CommentAdapter(
                it, mode, data, getPresenter<MessagesPresenter>()?.isAdmin() == true,
                object : CommentAdapter.MessageListener {
                    override fun openPost(position: Int) {
                        getPresenter<MessagesPresenter>()?.openItemScreen(position)
                    }

                    override fun openGallery(position: Int, posImg: Int) {
                        openGalleryScreen(position, posImg)
                    }

                    override fun onComplain(pos: Int) {
                        // If the fragment has lost its activity by the time of the tap, the
                        // complaint is dropped.
                        getPresenter<MessagesPresenter>()?.onComplain(activity ?: return, pos)
                    }

                    override fun onEdit(pos: Int) {
                        getPresenter<MessagesPresenter>()?.onEditItem(activity ?: return, pos)
                    }

                    override fun onClear(pos: Int) {
                        getPresenter<MessagesPresenter>()?.onChecked(pos)
                    }

                    override fun onRemove(pos: Int) {
                        getPresenter<MessagesPresenter>()?.onRemove(pos)
                    }

                    // Tapping an item closes the attachment menu rather than opening anything.
                    override fun onItemClick(pos: Int) {
                        showHideComment(true)
                    }
                })
            this@MessagesFragment.adapter = adapter
        }
        // If endLess is null, no paging listener is attached and only the first load happens.
        view?.findViewById<RecyclerView>(R.id.rvMain)?.addOnScrollListener(endLess ?: return)
    }

    override fun resetData() {
        // Paging state is reset before the presenter drops its data, so the next scroll-driven
        // load starts again from the beginning.
        endLess?.resetState()
        getPresenter<MessagesPresenter>()?.clearData()
    }

    override fun loadNextPage(counter: Int) {
        if(checkNetwork()) {
            // The presenter gets the listener's counter plus one, so a counter of 1 requests page
            // 2; offline, the request is skipped entirely.
            getPresenter<MessagesPresenter>()?.loadNext(counter + 1)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The presenter writes its own state into the bundle that the system will restore.
        getPresenter<MessagesPresenter>()?.onSaveInstanceState(outState)
    }

    override fun openItemScreen(bundle: Bundle) {
        val intent = Intent(activity, PostActivity::class.java).apply {
            putExtras(bundle)
        }
        // Opened for a result with PostActivity.CODE_UPDATE, so edits made in the post screen can
        // come back here.
        activityCallback.openResultActivity(intent, PostActivity.CODE_UPDATE)
    }

    /**
     * position is an adapter position; an unknown position opens the gallery with an empty image
     * list.
     */
    private fun openGalleryScreen(position: Int, posImg: Int) {
        if(!checkNetwork()) return
        val images = adapter?.getItem(position)?.images ?: mutableListOf()
        val intent = Intent(activity, GalleryActivity::class.java).apply {
            // The image list goes under "id" and the starting index under "page".
            putExtras(
                bundleOf(
                    "id" to images,
                    "page" to posImg
                )
            )
        }
        activityCallback.openNewActivity(intent)
    }

    /**
     * Called after the presenter has sent a message; count and idPost may be null and are stored
     * as null extras.
     */
    override fun onSend(count: Int?, idPost: Long?) {
        val intent = Intent().apply {
            putExtras(
                bundleOf(
                    "id" to count,
                    "extraId" to idPost
                )
            )
        }
        // Every send overwrites the activity result; the value set last before the activity
        // finishes is the one delivered.
        activity?.setResult(MessagesActivity.CODE_UPDATE, intent)
        clearFields()
    }

    private fun clearFields() {
        // Passing an empty list drops the pending attachments; an empty or absent adapter then
        // shows the no-data view.
        getPresenter<MessagesPresenter>()?.setFiles(mutableListOf())
        view?.findViewById<EditText>(R.id.edtMessage)?.setText("")
        view?.findViewById<EditText>(R.id.edtMain)?.setText("")
        showHideNoData((adapter?.itemCount ?: 0) == 0)
    }

    override fun onUpdate() {
        // An update reports CODE_UPDATE with no extras, unlike send and remove.
        activity?.setResult(MessagesActivity.CODE_UPDATE, Intent())
        clearFields()
    }

    /**
     * Removal reports the same extras as send but leaves the composer fields and attachments
     * untouched.
     */
    override fun onRemove(count: Int?, idPost: Long?) {
        activity?.setResult(MessagesActivity.CODE_UPDATE, Intent().apply {
            putExtras(
                bundleOf(
                    "id" to count,
                    "extraId" to idPost
                )
            )
        })
        showHideNoData((adapter?.itemCount ?: 0) == 0)
    }

    fun hideExtraMenu() {
        // Tag false means the menu is open: the first back action closes it and a second one
        // finishes the activity.
        val isExit = view?.findViewById<ImageView>(R.id.btnAdd)?.tag as Boolean
        if (!isExit) {
            showHideComment(true)
        } else activity?.finish()
    }

    override fun openFile(configs: Configurations) {
        val intent = Intent(activity, FilePickerActivity::class.java).apply {
            // FilePickerActivity reads its options from "CONFIGS" and returns picks under
            // "MEDIA_FILES", read in onActivityResult.
            putExtra("CONFIGS", configs)
        }
        activityCallback.openResultActivity(intent, RESULT_CODE_FILE)
    }

    override fun initListeners() {
        view?.findViewById<EditText>(R.id.edtMessage)?.apply {
            setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // Only the Done action sends; returning false for other actions leaves them to
                    // the default editor handling.
                    return if (actionId == EditorInfo.IME_ACTION_DONE) {
                        send()
                        true
                    } else {
                        false
                    }
                }
            })
        }
        view?.findViewById<EditText>(R.id.edtMain)?.apply {
            setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    return if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // In the URL field, Done applies the typed URLs instead of sending.
                        enterUrls()
                        true
                    } else {
                        false
                    }
                }
            })
        }
        view?.findViewById<FloatingActionButton>(R.id.fbSend)?.setOnClickListener {
            send()
        }
        view?.findViewById<Button>(R.id.btnApply)?.setOnClickListener {
            enterUrls()
        }
        view?.findViewById<EditText>(R.id.edtMessage)?.clearFocus()
        // Gives the message field the Done action that the listener above waits for.
        requireView().findViewById<EditText>(R.id.edtMessage)?.setupEditText()

        val listener = View.OnClickListener {
            // A missing presenter is treated as unauthorized, so the menu never opens without one.
            if (getPresenter<MessagesPresenter>()?.isNoAuth() != false) {
                showMessageError(R.string.messages_auth_error)
                return@OnClickListener
            }
            // Flips the menu: a tag of true opens it with false, and false closes it with true.
            val isExit = view?.findViewById<ImageView>(R.id.btnAdd)?.tag as Boolean
            showHideComment(!isExit)
        }
        // Set before any click can read it, since the listeners and hideExtraMenu cast the tag to
        // Boolean.
        view?.findViewById<ImageView>(R.id.btnAdd)?.tag = true
        view?.findViewById<ImageView>(R.id.btnAdd)?.setOnClickListener(listener)
        view?.findViewById<RoundedImageView>(R.id.imgFiles)?.setOnClickListener(listener)

        // Both picker buttons close the menu first, then hand the work to the presenter.
        view?.findViewById<ImageView>(R.id.imgGallery)?.setOnClickListener {
            showHideComment(true)
            getPresenter<MessagesPresenter>()?.openImage()
        }

        view?.findViewById<ImageView>(R.id.imgCamera)?.setOnClickListener {
            showHideComment(true)
            getPresenter<MessagesPresenter>()?.openCamera(this)
        }
    }

    private fun enterUrls() {
        val urls =
            view?.findViewById<EditText>(R.id.edtMain)?.text?.toString() ?: return
        // Empty input is ignored and the menu stays open.
        if (urls.isEmpty()) return

        view?.findViewById<ImageView>(R.id.btnAdd)?.tag = true
        showHideComment(true)
        activityCallback.hideSoftKeyboard()
        addImages(urls)
    }

    private fun send() {
        view?.findViewById<ImageView>(R.id.btnAdd)?.tag = true
        showHideComment(true)
        activityCallback.hideSoftKeyboard()
        // The menu is closed and the keyboard hidden even when the send is refused for lack of
        // auth.
        if (getPresenter<MessagesPresenter>()?.isNoAuth() != false) {
            showMessageError(R.string.messages_auth_error)
            return
        }

        val msg =
            view?.findViewById<EditText>(R.id.edtMessage)?.text.toString()
        getPresenter<MessagesPresenter>()?.onSend(msg)
    }

    override fun initFile(file: File?, count: Int) {
        // A null file hides the attachment preview instead of showing a stale one.
        if (file == null) {
            view?.findViewById<RelativeLayout>(R.id.rlFiles)?.visibility = View.GONE
            return
        }
        view?.findViewById<RelativeLayout>(R.id.rlFiles)?.visibility = View.VISIBLE
        // The badge shows the attachment count the presenter supplies, while the preview shows
        // only the given file.
        view?.findViewById<TextView>(R.id.txtFiles)?.text =
            count.toString()

        view?.findViewById<RoundedImageView>(R.id.imgFiles)
            ?.loadImage(file = file, placeholder = R.drawable.bg_trans)
    }

    // Accepts a ";"-separated list of image URLs
    private fun addImages(str: String) {
        if (str.isNullOrEmpty()) return
        // Pieces are not trimmed, so a space after a ";" makes that piece fail validation; an
        // input of one valid URL, an empty piece and plain text keeps just one URL.
        val urls = str.split(";").filter {
            it.isNotEmpty() && URLUtil.isValidUrl(it)
        }
        // If nothing valid remains, the preview and the presenter's list are left as they were.
        if (urls.isEmpty()) return
        view?.findViewById<RelativeLayout>(R.id.rlFiles)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.txtFiles)?.text =
            urls.size.toString()
        // The preview shows the first URL while the badge counts all of them; three valid URLs
        // show "3".
        view?.findViewById<RoundedImageView>(R.id.imgFiles)
            ?.loadImage(url = urls[0], placeholder = R.drawable.bg_trans)
        // The presenter receives only the filtered URLs.
        getPresenter<MessagesPresenter>()?.addToImage(urls)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes leave the current attachments unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == RESULT_CODE_FILE && data != null) {
            val files: ArrayList<MediaFile> = data
                .getParcelableArrayListExtra("MEDIA_FILES") ?: ArrayList()
            getPresenter<MessagesPresenter>()?.setFiles(files)
        }
    }

    // Keeps the multi-line field but gives the keyboard a Done action, which send() is bound to
    private fun EditText.setupEditText() {
        imeOptions = EditorInfo.IME_ACTION_DONE
        setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
    }

    private fun showHideComment(clear: Boolean) {
        // The tag is written before the view lookup, so it tracks the requested state even if
        // llBilled is missing and nothing is toggled.
        view?.findViewById<ImageView>(R.id.btnAdd)?.tag = clear
        val ll = requireView().findViewById<ConstraintLayout>(R.id.llBilled)
        toggleBottomView(clear, R.id.rlBilled, R.id.llAddFile, ll ?: return)
    }
}
