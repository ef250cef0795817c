/*
 * Declares the screen contract for text input. It sets text and content, reports validity and
 * signals sending.
 */
package org.soldavio.strikecom.screen.view.post

import org.soldavio.strikecom.screen.view.base.BaseView

interface InputView: BaseView {
    fun sendText()
    fun onSend()
    fun setText(text: String?, content: String?)
    fun validText(isActive: Boolean)
}
