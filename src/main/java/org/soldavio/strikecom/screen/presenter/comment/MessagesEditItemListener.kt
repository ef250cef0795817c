/*
 * Receives the result of the message edit dialog for one comment. It replaces the comment's images
 * with the chosen list and passes the comment, position and text to the presenter's onUpdate. Then
 * it dismisses the dialog.
 */
package org.soldavio.strikecom.screen.presenter.comment

import android.content.DialogInterface
import org.soldavio.strikecom.net.response.comment.Comment
import org.soldavio.strikecom.util.DialogUtil

class MessagesEditItemListener(private val item: Comment, private val presenter: MessagesPresenter): DialogUtil.Companion.ListenerDialogMessage {

    override fun onSelectItem(position: Int, input: String?, image: List<String>, dialog: DialogInterface?) {
        item.images = image.toMutableList()
        presenter.onUpdate(item, position, input)
        dialog?.dismiss()
    }
}
