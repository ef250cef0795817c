/*
 * Screen contract that shows a list of T and opens one item.
 */
package org.soldavio.strikecom.screen.view.base

import android.os.Bundle

interface BaseListView<T> : BaseView {
    fun showContent()
    fun setData(data: MutableList<T>)
    fun openItemScreen(bundle: Bundle)
}
