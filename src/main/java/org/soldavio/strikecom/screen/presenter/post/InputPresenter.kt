/*
 * Drives a multilingual post editor: it keeps the post being edited as a Content, loads it from
 * the server when arguments name a post, shows each language version in the view and records edits
 * per language. initData must run first, since it sets model, item and mode, which loading and
 * sending read. On send, an editor in mode pushes all language fields through PostManager.
 * PostManager then calls back onLoad with loaded content, or onSend with the saved Event, which is
 * re-saved locally before the view is told.
 */
package org.soldavio.strikecom.screen.presenter.post

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import org.soldavio.strikecom.R
import org.soldavio.strikecom.db.post.EventDbService
import org.soldavio.strikecom.net.manager.post.PostManager
import org.soldavio.strikecom.net.request.SendConflictRequest
import org.soldavio.strikecom.net.request.SendPostRequest
import org.soldavio.strikecom.net.response.post.Content
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.screen.presenter.base.BasePresenter
import org.soldavio.strikecom.screen.view.post.InputView
import org.soldavio.strikecom.util.Setting

class InputPresenter(view: InputView) : BasePresenter(view),
        PostManager.SendPostsListener,
        PostManager.ContentListener {

    /**
     * Event from the "id" argument; its id drives loading and sending, and isStrike selects
     * sendPost or sendNews.
     */
    private var model: Event? = null
    private var item: Content? = null
    /**
     * From "extraId"; it is passed to getContent, and together with the editor check it enables
     * the server update path in sendText.
     */
    private var mode: Boolean = false

    private val postsService: EventDbService = EventDbService(db.eventDao())

    init {
        netManager = PostManager(api, this)
    }

    private fun updateInfoPost() {
        // Only the default title and contentRu are required; empty EN, ES or DE fields are sent as
        // they are.
        if (item?.title.isNullOrEmpty() || item?.contentRu.isNullOrEmpty()) {
            getView<InputView>()?.showMessageError(R.string.send_post_error_fields)
        } else {

            val request = SendPostRequest().apply {
                titleRu = item?.title
                contentRu = item?.contentRu
                titleEn = item?.titleEn
                contentEn = item?.contentEn
                titleEs = item?.titleEs
                contentEs = item?.contentEs
                titleDe = item?.titleDe
                contentDe = item?.contentDe
            }

            val disp = if (model?.isStrike == true) //если страйк то шлем темы
                (netManager as PostManager).sendPost(
                        setting.getCode(),
                        model?.id,
                        request,
                        model?.conflictId,
                        SendConflictRequest(item),
                        setting.authToken
                ) else //если не страйк, то шлем новости
                (netManager as PostManager).sendNews(
                        setting.getCode(),
                        model?.id,
                        request,
                        setting.authToken
                )
            addDisposable(disp)
        }
    }

    override fun onErrorUpdate() {
    }

    fun changeLang(lang: String) {
        Log.e("okh", "$lang $item")
        when (lang) {
            Setting.Default.EN -> getView<InputView>()?.setText(item?.titleEn, item?.contentEn)
            Setting.Default.DE -> getView<InputView>()?.setText(item?.titleDe, item?.contentDe)
            // ES and GL share the Spanish fields; any other code falls back to title and
            // contentRu.
            Setting.Default.ES, Setting.Default.GL -> getView<InputView>()?.setText(item?.titleEs, item?.contentEs)
            else -> getView<InputView>()?.setText(item?.title, item?.contentRu)
        }
    }

    /**
     * Writes the edited text into the fields for the current language, then revalidates. Validity
     * depends only on the default fields, so an EN edit cannot change it. A title of only spaces
     * fails because of trim. If item is null, the writes are skipped and validity is false.
     */
    fun checkText(lang: String, text: String, content: String) {
        when (lang) {
            Setting.Default.EN -> {
                item?.titleEn = text
                item?.contentEn = content
            }
            Setting.Default.DE -> {
                item?.titleDe = text
                item?.contentDe = content
            }
            Setting.Default.ES, Setting.Default.GL -> {
                item?.titleEs = text
                item?.contentEs = content
            }
            else -> {
                item?.title = text
                item?.contentRu = content
            }
        }
        Log.e("okh", "$lang $item")
        getView<InputView>()?.validText(
                !item?.title?.trim().isNullOrEmpty() &&
                        !item?.contentRu?.trim().isNullOrEmpty()
        )
    }

    /**
     * Unlike checkText, this check does not trim, so a title of only spaces counts as valid here.
     */
    override fun onLoad(result: Content?) {
        item = result
        getView<InputView>()?.setText(item?.title, item?.contentRu)
        getView<InputView>()?.validText(
                !item?.title.isNullOrEmpty() &&
                        !item?.contentRu.isNullOrEmpty()
        )

    }

    /**
     * Requests every language at once; a null model or id returns before any request is made.
     */
    override fun firstLoad() {
        val disp = (netManager as PostManager).getContent(
                Setting.Default.ALL,
                mode,
                model?.id ?: return,
                setting.authToken
        )
        addDisposable(disp)
    }


    fun getModel(): Content? {
        return item
    }

    override fun initData(context: Context, bundle: Bundle?, arguments: Bundle?) {
        model = arguments?.getParcelable("id")
        item = arguments?.getParcelable("secondId")
        mode = arguments?.getBoolean("extraId") ?: false
        // With neither argument, a blank Content is edited locally. Otherwise firstLoad runs,
        // which does nothing when only item was passed.
        if (model == null && item == null)
            item = Content()
        else
            firstLoad()
    }

    fun sendText() {
        // Only an editor in mode updates the post on the server; otherwise the view handles
        // sending.
        if (setting.isUserEditor() && mode) {
            updateInfoPost()
        } else
            getView<InputView>()?.sendText()
    }

    override fun onSend(post: Event?) {
        // A null post or id returns without saving or notifying. After the re-save, the success
        // dialog calls view.onSend on a click or on dismiss, so it can run twice.
        postsService.reSaveById(
                post?.id ?: return, post
        ) {
            getView<InputView>()?.showMessageError(R.string.send_update_post_ok,
                    DialogInterface.OnClickListener { _, _ ->
                        getView<InputView>()?.onSend()
                    },
                    DialogInterface.OnDismissListener {
                        getView<InputView>()?.onSend()
                    })
        }
    }

}
