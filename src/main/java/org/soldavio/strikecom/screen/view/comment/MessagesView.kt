/*
 * Declares the screen contract for a list of Comment items. It adds an empty-state toggle, and
 * update, remove and send callbacks that carry a nullable count and post id.
 */
package org.soldavio.strikecom.screen.view.comment

import com.jaiselrahman.filepicker.config.Configurations
import java.io.File
import org.soldavio.strikecom.net.response.comment.Comment
import org.soldavio.strikecom.screen.view.base.BaseListView

interface MessagesView: BaseListView<Comment> {

    fun showHideNoData(isEmpty: Boolean)
    fun onUpdate()
    fun onRemove(count: Int?, idPost: Long?)
    fun onSend(count: Int?, idPost: Long?)

    /**
     * The File is nullable while the count is not, so an implementation must handle a missing
     * path.
     */
    fun initFile(path: File?, count: Int)
    fun openFile(filter: Configurations)
}
