/*
 * Base contract shared by all screen views: it covers locale, the progress indicator, and error
 * display through messages or dialogs.
 */
package org.soldavio.strikecom.screen.view.base

import android.content.DialogInterface

interface BaseView {
    fun setLocale(lang: String)
    fun showHideProgress(isShowHide: Boolean)
    fun showError(error: String)
    fun showMessageError(message: Any?)
    fun showMessageError(message: Any?, listener: DialogInterface.OnClickListener?)

    /**
     * This overload takes an Int message with both click and dismiss listeners.
     */
    fun showMessageError(
        message: Int,
        listener: DialogInterface.OnClickListener,
        dissmiss: DialogInterface.OnDismissListener
    )
}
