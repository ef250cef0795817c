/*
 * List base whose item-opening and pager-setup hooks do nothing by default.
 */
package org.soldavio.strikecom.screen.fragment.base

import android.os.Bundle

abstract class BaseWithoutRefreshListFragment<D> : BaseMainListFragment<D>() {

    open fun openItemScreen(bundle : Bundle){

    }

    override fun setupPager() {

    }
}
