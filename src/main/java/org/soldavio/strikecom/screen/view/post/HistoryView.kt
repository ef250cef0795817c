/*
 * Declares a list contract over EventTree items. It also toggles a display mode and opens a
 * further history view from a Bundle.
 */
package org.soldavio.strikecom.screen.view.post

import android.os.Bundle
import org.soldavio.strikecom.model.EventTree
import org.soldavio.strikecom.screen.view.base.BaseListView

interface HistoryView: BaseListView<EventTree> {
    fun initMode(showHide: Boolean)
    fun openHistory(bundle: Bundle)
}
