/*
 * Declares a screen contract with a single setter that receives a nullable URL string.
 */
package org.soldavio.strikecom.screen.view.other

import org.soldavio.strikecom.screen.view.base.BaseView

interface SourceView: BaseView {
    fun setData(url: String?)
}
