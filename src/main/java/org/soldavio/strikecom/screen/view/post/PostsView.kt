/*
 * Extends the EventItem list contract with a favorite update addressed by list position and uuid,
 * plus message, intent and share navigation.
 */
package org.soldavio.strikecom.screen.view.post

import android.content.Intent
import android.os.Bundle

interface PostsView: PostsBaseView {
    fun onAddFavorite(position: Int, uuid: Long, favorite: Boolean)
    fun openMessagesScreen(bundle: Bundle)
    fun openIntent(intent: Intent)
    fun openShare(deepLink: String)
}
