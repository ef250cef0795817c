/*
 * Declares a list contract over Event items. It also shows a start and end date and accepts a
 * Bundle for adding a conflict.
 */
package org.soldavio.strikecom.screen.view.post

import android.os.Bundle
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.screen.view.base.BaseListView

interface PostsShortView: BaseListView<Event> {
    fun addConflict(bundle: Bundle)
    fun setDate(date: Long, dateEnd: Long)
}
