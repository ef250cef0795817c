/*
 * Base for list screens: subclasses supply loading and refresh, and showHideNoData shows the
 * txtNoData label only when the list is empty.
 */
package org.soldavio.strikecom.screen.fragment.base

import android.view.View
import android.widget.TextView
import org.soldavio.strikecom.R

abstract class BaseListFragment : BaseFragment() {


    protected abstract fun loadData()

    abstract fun onUpdateScreen()

    open fun showHideNoData(isEmpty: Boolean) {
        view?.findViewById<TextView>(R.id.txtNoData)?.visibility = if (isEmpty) View.VISIBLE else View.GONE

    }
}
