/*
 * Loads the list of addresses used to pick regions, sorts it by country and marks the regions
 * already held in the push filter. On a first show with no saved state, firstLoad asks PostManager
 * for regions in the current language code, and the reply arrives in onAddress. The list is kept
 * across recreation through saveState and restoreState under one bundle key, so a restored screen
 * makes no request. saveRegions puts the chosen ids into the filter held here and hands them to
 * the view in a bundle.
 */
package org.soldavio.strikecom.screen.presenter.setting

import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import org.soldavio.strikecom.model.FilterPush
import org.soldavio.strikecom.net.manager.post.PostManager
import org.soldavio.strikecom.net.response.address.BaseAddress
import org.soldavio.strikecom.screen.presenter.base.BaseListPresenter
import org.soldavio.strikecom.screen.view.setting.RegionView

class RegionsPresenter(view: RegionView) : BaseListPresenter<BaseAddress>(view), PostManager.AddressListener {
    /**
     * Read from the setting store in initData; null if none is stored, and then no regions show as
     * selected.
     */
    private var filter: FilterPush? = null

    init {
        setNetManager(PostManager(api, this))
    }

    override fun saveState(outState: Bundle) {
        outState.putParcelableArrayList("BUNDLE_LIST_KEY", ArrayList(data))
    }

    protected fun restoreState(savedInstanceState: Bundle) {
        onLoad(savedInstanceState.getParcelableArrayList("BUNDLE_LIST_KEY") ?: ArrayList())
    }

    override fun firstLoad() {
        netManager?.listener = this
        addDisposable((netManager as PostManager).getRegions(lang = setting.getCode()))
    }

    override fun initData(context: Context, bundle: Bundle?, arguments: Bundle?) {
        filter = setting.getFilterPush()
        bundle?.let { restoreState(it) }
        // A restored bundle, or data already present, means the request is skipped.
        if (bundle == null && isDataEmpty()) {
            firstLoad()
        }
    }

    override fun onAddress(result: List<BaseAddress>, types: Int) {
        val list = result.toMutableList()
        // Sorting happens before onLoad, so the view only ever gets the ordered list.
        list.sortBy { it.country }
        super.onLoad(list)
        val listId = filter?.regions ?: ArrayList()
        (view as? RegionView)?.setRegions(listId)
        super.onLoaded()
    }

    fun saveRegions(ids: List<Long>?) {
        // A null selection changes nothing and does not notify the view.
        if (ids == null){
            return
        }
        filter?.regions = ids.toMutableList()
        (view as? RegionView)?.onSave(bundleOf("id" to ids))
    }


}
