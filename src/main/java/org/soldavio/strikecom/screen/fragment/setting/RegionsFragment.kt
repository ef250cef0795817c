/*
 * Shows a list of regions in which several can be selected, and returns the chosen ids to the
 * caller. The presenter supplies the list through setData, which also adds header decorations, and
 * it restores the selection through setRegions. The clear button is enabled only while at least
 * one id is selected. Send passes the selected ids to the presenter, which answers with onSave to
 * set the result and finish.
 */
package org.soldavio.strikecom.screen.fragment.setting

import android.content.Intent
import android.os.Bundle
import kotlinx.android.synthetic.main.fragment_regions.*
import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.setting.SettingRegionsActivity
import org.soldavio.strikecom.adapter.base.HeaderItemDecorator
import org.soldavio.strikecom.adapter.base.OnItemClickListener
import org.soldavio.strikecom.adapter.setting.RegionAdapter
import org.soldavio.strikecom.net.response.address.BaseAddress
import org.soldavio.strikecom.screen.fragment.base.BaseMainListFragment
import org.soldavio.strikecom.screen.presenter.setting.RegionsPresenter
import org.soldavio.strikecom.screen.view.setting.RegionView

class RegionsFragment : BaseMainListFragment<BaseAddress>(), RegionView {

    override fun getLayout(): Int = R.layout.fragment_regions

    init {
        presenter = App.kodein.direct.instance<RegionView, RegionsPresenter>(arg = this)
    }

    override fun setupAdapter() {
        adapter =
                RegionAdapter(data, object : OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        // After each item click, re-checks whether the clear button should be
                        // enabled.
                        updateClear()
                    }
                })
    }

    override fun onSave(bundle: Bundle) {
        val intent = Intent()
        intent.putExtras(bundle)
        // result code read by the calling screen
        activity?.setResult(SettingRegionsActivity.CODE_REGIONS, intent)
        activity?.finish()
    }

    /**
     * This screen opens no per-item screen.
     */
    override fun openItemScreen(bundle: Bundle) {}

    override fun onSaveInstanceState(outState: Bundle) {
        (presenter as? RegionsPresenter)?.onSaveInstanceState(outState)
    }

    override fun setData(data: MutableList<BaseAddress>) {
        super.setData(data)

        // The decoration is added only when the adapter is a RegionAdapter.
        regionAdapter?.let {
            val decoration = HeaderItemDecorator(it)
            rvMain?.addItemDecoration(decoration)
        }
    }

    override fun setRegions(idsSelected: List<Long>) {
        // Each adapter call is skipped when there is no adapter, but updateClear still runs.
        with(regionAdapter) {
            this?.setSelectedIds(idsSelected)
            this?.notifyDataSetChanged()
            updateClear()
        }
    }

    override fun initListeners() {
        super.initListeners()
        btnSend?.setOnClickListener {
            (presenter as RegionsPresenter?)?.saveRegions(regionAdapter?.getIdsSelected())
        }
        btnClear?.setOnClickListener { regionAdapter?.clearSelected() }
    }

    private fun updateClear() {
        // With "== true", a missing adapter or an empty list both leave the button disabled.
        btnClear?.isEnabled = regionAdapter?.getIdsSelected()?.isNotEmpty() == true
    }

    /**
     * Evaluated on each access, and null if the adapter is absent or of another type.
     */
    private val regionAdapter: RegionAdapter?
        get() = adapter as? RegionAdapter

}
