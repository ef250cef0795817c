/*
 * Screen contract that switches its visible page by an Int.
 */
package org.soldavio.strikecom.screen.view.base

interface BaseNoTitlePageView : BaseView {
    fun openPage(page: Int)
}
