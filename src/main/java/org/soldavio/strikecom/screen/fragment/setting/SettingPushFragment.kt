/*
 * Runs the push notification settings screen: a master switch, news and post switches, a radius
 * seek bar with a checkbox, a region picker, selectable type tags and an embedded map. Each user
 * change goes straight to SettingPushPresenter. The presenter fills the widgets back through the
 * SettingPushView methods below. The map view gets each lifecycle call forwarded here, starting
 * with onCreate in initPresenterData. The send button asks the presenter to update, and onSaved
 * closes the screen.
 */
package org.soldavio.strikecom.screen.fragment.setting

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.GoogleMap
import kotlinx.android.synthetic.main.fragment_setting_push.*
import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.setting.SettingRegionsActivity
import org.soldavio.strikecom.adapter.base.OnItemClickListener
import org.soldavio.strikecom.adapter.filter.FilterAdapter
import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.screen.fragment.base.BaseFragment
import org.soldavio.strikecom.screen.presenter.setting.SettingPushPresenter
import org.soldavio.strikecom.screen.view.setting.SettingPushView
import org.soldavio.strikecom.util.isNight

class SettingPushFragment : BaseFragment(), SettingPushView {
    private var map: GoogleMap? = null
    private var adapterType: FilterAdapter? = null

    init {
        // The presenter is resolved from the Kodein container when the fragment is constructed,
        // with this fragment passed as its view.
        presenter = App.kodein.direct.instance<SettingPushView, SettingPushPresenter>(arg = this)
    }

    override fun getLayout(): Int = R.layout.fragment_setting_push

    override fun initPresenterData(savedInstanceState: Bundle?, args: Bundle?) {
        super.initPresenterData(savedInstanceState, args)
        // The map view needs onCreate with the saved state before its other lifecycle calls.
        mapMain?.onCreate(savedInstanceState)
    }

    override fun initListeners() {
        // The map arrives asynchronously, so map stays null until initMap runs and initMyLocation
        // does nothing before that.
        mapMain?.getMapAsync { initMap(it) }

        btnSend?.setOnClickListener {
            (presenter as SettingPushPresenter?)?.update()
        }

        // The master switch enables or disables the sub-controls and shows or hides the type list.
        // The post switch also toggles that list, so whichever listener fires last decides its
        // visibility.
        swPush?.setOnCheckedChangeListener { _, checked ->
            (presenter as SettingPushPresenter?)?.updatePush(checked)

            swPost?.isEnabled = checked
            swNews?.isEnabled = checked
            sbRadius?.isEnabled = checked
            cnbRadius?.isEnabled = checked
            llTypes?.visibility = if (checked) View.VISIBLE else View.GONE
            vTypes?.visibility = if (checked) View.VISIBLE else View.GONE
        }

        swPost?.setOnCheckedChangeListener { _, checked ->
            (presenter as SettingPushPresenter?)?.updatePostPush(checked)
            llTypes?.visibility = if (checked) View.VISIBLE else View.GONE
            vTypes?.visibility = if (checked) View.VISIBLE else View.GONE
        }

        llRegions?.setOnClickListener {
            // Without a network the region picker does not open. Its result comes back under
            // CODE_REGIONS.
            if (!checkNetwork()) return@setOnClickListener

            activityCallback.openResultActivity(
                Intent(activity, SettingRegionsActivity::class.java),
                SettingRegionsActivity.CODE_REGIONS
            )
        }

        swNews?.setOnCheckedChangeListener { _, checked ->
            (presenter as SettingPushPresenter?)?.updateNewsPush(checked)
        }

        txtRadius?.setOnClickListener {
            // Tapping the radius label toggles the checkbox only while pushes are on.
            if (!swPush.isChecked) return@setOnClickListener
            cnbRadius?.isChecked = !cnbRadius.isChecked
        }

        sbRadius?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                txtRadius?.text = getString(R.string.filter_radius, progress)
                // Progress 0 unchecks the box, progress above 1 checks it, and progress 1 leaves
                // it as it is. For example, progress 5 checks the box and sends 5, while progress
                // 0 unchecks it and sends -1. Changing the checkbox here also fires its own
                // listener, which sends the radius again.
                if (progress > 1) cnbRadius?.isChecked = true
                if (progress == 0) cnbRadius?.isChecked = false
                (presenter as SettingPushPresenter?)?.setRadius(if (cnbRadius?.isChecked == true) progress else -1)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })

        cnbRadius?.setOnCheckedChangeListener { _, checked ->
            (presenter as SettingPushPresenter?)?.setRadius(if (checked) sbRadius?.progress ?: -1 else -1)
        }


        // Moving the bar to 1 runs onProgressChanged, which sends 1 or -1 depending on the current
        // checkbox state.
        sbRadius?.progress = 1
        txtRadius?.text = getString(R.string.filter_radius, 1)
    }

    override fun initMyLocation(pos: CameraUpdate) {
        map?.moveCamera(pos)
    }

    override fun setTypes(data: List<FieldItem>) {
        adapterType = FilterAdapter(data, R.color.primary_dark, R.drawable.bg_tag_type,
            R.drawable.bg_tag_type_border,
            object : OnItemClickListener {
                override fun onItemClick(position: Int) {
                    // Each tag click sends the full list of selected ids, not just the clicked
                    // one.
                    var dataList = ArrayList<Long>()
                    adapterType?.let {
                        dataList = it.getIdsSelected()
                    }
                    (presenter as SettingPushPresenter?)?.setTypes(dataList)
                }
            })
        rvTypes?.adapter = adapterType
    }

    private fun initMap(gMaps: GoogleMap) {
        map = gMaps
        map?.let {
            it.uiSettings.isMyLocationButtonEnabled = false
            it.uiSettings.isMapToolbarEnabled = false
            // Each time the camera stops moving, the map centre is sent as the coordinate.
            it.setOnCameraIdleListener {
                (presenter as SettingPushPresenter?)?.setCoordinate(map?.cameraPosition?.target)
            }
        }
        (presenter as SettingPushPresenter?)?.updatePosition()
    }

    override fun onDestroyView() {
        // The map is destroyed before the fragment's own view teardown.
        mapMain?.onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapMain?.onLowMemory()
    }

    override fun onPause() {
        mapMain?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mapMain?.onResume()
    }

    override fun onSaved() {
        // After a successful save the screen closes through the back press.
        activity?.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        mapMain?.onStart()
    }

    override fun onStop() {
        super.onStop()
        mapMain?.onStop()
    }

    override fun setRegions(ids: List<Long>) {
        // The label shows the plural count, and the same ids are passed on to the presenter.
        txtRegions?.text = resources.getQuantityString(R.plurals.regions, ids.size, ids.size)
        (presenter as SettingPushPresenter?)?.setRegions(ids)
    }

    override fun setTypesSelec(data: List<Long>) {
        adapterType?.setSelected(data)
        adapterType?.notifyDataSetChanged()
    }

    override fun initPush(isPush: Boolean) {
        swPush?.isChecked = isPush
    }

    override fun initPush(isPushNews: Boolean, isPushPost: Boolean, radius: Int) {
        swNews?.isChecked = isPushNews
        swPost?.isChecked = isPushPost
        // A radius of -1 resets the bar to 1 and unchecks the box. Any other value, for example
        // 10, moves the bar to 10, which checks the box and sends 10.
        if (radius == -1) {
            sbRadius?.progress = 1
            cnbRadius?.isChecked = false
        } else {
            sbRadius?.progress = radius
            cnbRadius?.isChecked = true
        }
    }

    override fun updateTheme() {
        super.updateTheme()
        // If the fragment is detached there is no context for the colour, so the text colours are
        // left unchanged.
        val ctx = activity ?: return
        val color = ContextCompat.getColor(
            ctx,
            if (isNight()) R.color.white else R.color.secondary_text
        )
        txtRadius?.setTextColor(color)
        txtRegions?.setTextColor(color)
    }
}
