/*
 * Declares the screen contract for a single Event. It receives the event, its author User with a
 * moderation flag, favorite and industry state, and a Version. Follow-up actions are requested
 * through Bundle, Intent or share-link calls.
 */
package org.soldavio.strikecom.screen.view.post

import android.content.Intent
import android.os.Bundle
import org.soldavio.strikecom.net.response.comment.User
import org.soldavio.strikecom.net.response.field.Version
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.screen.view.base.BaseView

interface PostView: BaseView {
    fun onUser(item: User?, isModerate: Boolean)
    fun setData(model: Event?, isShowHide: Boolean)
    fun initFavorite(favorite: Boolean)
    fun initIndustry(item: String?)
    fun addResultToFavorite(uuid: Long?, favorite: Boolean)
    fun openMessagesScreen(bundle: Bundle)

    fun openItemScreen(bundle: Bundle)
    fun openUpdatePostScreen(bundle: Bundle)
    fun openUpdateInfoPostScreen(bundle: Bundle)
    fun openOldPostScreen(bundle: Bundle)
    fun openIntent(intent: Intent)
    fun openShare(deepLink: String)
    fun openHistory(bundle: Bundle)
    fun onRemove(id: Long?)
    fun onVersion(version: Version?)
    /**
     * This call takes a non-null Event with admin and editor flags, whereas the model passed to
     * setData may be null.
     */
    fun onModerating(item: Event, isAdmin: Boolean, isEditor: Boolean)
}
