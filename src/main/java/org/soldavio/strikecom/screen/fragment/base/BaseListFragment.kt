package org.soldavio.strikecom.screen.fragment.base

import android.os.Bundle
import android.view.View
import android.widget.TextView
import org.soldavio.strikecom.R

abstract class BaseListFragment : BaseFragment() {


    protected abstract fun loadData()

    /**
     * initViews runs before super.onViewCreated, so the base class already finds the views set up.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        initViews()

        super.onViewCreated(view, savedInstanceState)
    }

    abstract fun onUpdateScreen()

    /**
     * Does nothing when the view or txtNoData is absent.
     */
    open fun showHideNoData(isEmpty: Boolean) {
        view?.findViewById<TextView>(R.id.txtNoData)?.visibility = if (isEmpty) View.VISIBLE else View.GONE

    }
}
