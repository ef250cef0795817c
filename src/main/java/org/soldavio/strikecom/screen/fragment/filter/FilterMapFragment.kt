/*
 * A filter screen that passes each control's input to its FilterMapPresenter and redraws from the
 * values the presenter sends back. Button clicks, chip taps, the radius seek bar and its checkbox
 * each forward a piece of filter state, and the presenter replies through setCauses, setDate,
 * setRadius, initAddress and similar view methods. Picking a start point opens
 * ChooseLocationActivity for a result, and the chosen coordinates come back in through addAddress.
 * When onSaved is called, the host activity gets CODE_UPDATE and closes.
 */
package org.soldavio.strikecom.screen.fragment.filter

import android.content.Intent
import android.view.View
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_filter_map.*
import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.filter.FilterMapActivity
import org.soldavio.strikecom.activity.other.ChooseLocationActivity
import org.soldavio.strikecom.adapter.base.OnItemClickListener
import org.soldavio.strikecom.adapter.filter.FilterAdapter
import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.screen.fragment.base.BaseFragment
import org.soldavio.strikecom.screen.presenter.filter.FilterMapPresenter
import org.soldavio.strikecom.screen.view.filter.FilterMapView
import org.soldavio.strikecom.util.isNight
import org.soldavio.strikecom.util.loadImage

class FilterMapFragment : BaseFragment(), FilterMapView {
    private var adapterReason: FilterAdapter? = null
    private var adapterResult: FilterAdapter? = null

    init {
        // Runs in the constructor, so the presenter is attached before any lifecycle callback.
        // This fragment is passed to Kodein as the view the presenter reports to.
        setPresenter(App.kodein.direct.instance<FilterMapView, FilterMapPresenter>(arg = this))
    }

    override fun getLayout() = R.layout.fragment_filter_map

    override fun initListeners() {
        btnSearch?.setOnClickListener {
            onSearch()
        }
        btnClear?.setOnClickListener {
            (presenter as FilterMapPresenter?)?.clearFilters()
        }
        btnDateFrom?.setOnClickListener {
            (presenter as FilterMapPresenter?)?.openDateDialog(activity ?: return@setOnClickListener, true)
        }
        btnDateTo?.setOnClickListener {
            (presenter as FilterMapPresenter?)?.openDateDialog(activity ?: return@setOnClickListener, false)
        }
        txtPlace?.setOnClickListener {
            onStartPoint()
        }
        imgMap?.setOnClickListener {
            onStartPoint()
        }
        txtRadius?.setOnClickListener {
            // Toggling the checkbox fires its change listener, so a tap on the label also sends
            // the radius (or null) to the presenter.
            cnbRadius?.isChecked = !cnbRadius.isChecked
        }
        sbRadius?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                txtRadius?.text = getString(R.string.filter_radius, progress)
                (presenter as FilterMapPresenter?)?.setRadius(if (cnbRadius?.isChecked == true) progress else null)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })
        // Ticking the box sends the bar's current progress, and unticking it sends null. The bar
        // and the box together decide one value.
        cnbRadius?.setOnCheckedChangeListener { _, isChecked ->
            (presenter as FilterMapPresenter?)?.setRadius(if (isChecked) sbRadius?.progress else null)
        }

        // This is set after the listener is attached, so a change to 50 also writes the label and
        // reports the radius.
        sbRadius?.progress = 50
    }

    override fun updateTheme() {
        super.updateTheme()
        val color = if (isNight()) R.color.progress_map_night else R.color.progress_map
        llCause?.setBackgroundResource(color)
        llDate?.setBackgroundResource(color)
        llResult?.setBackgroundResource(color)
        llRadius?.setBackgroundResource(color)
        // If the fragment is detached this returns early, after the section backgrounds are
        // already changed but before any text colour is set.
        val textColor = ContextCompat.getColor(activity ?: return, if (isNight()) R.color.white else R.color.secondary_text)
        btnDateFrom?.setTextColor(textColor)
        btnDateTo?.setTextColor(textColor)
        txtRadius?.setTextColor(textColor)
        txtPlace?.setTextColor(ContextCompat.getColor(activity ?: return, if (isNight()) R.color.white else R.color.orange))
        txtPlace?.setBackgroundResource(if (isNight()) R.drawable.bg_white_border else R.drawable.bg_tag_cause_border)
    }

    override fun setCauses(data: List<FieldItem>) {
        // A new adapter is built on each call. Every tap sends the full list of selected ids, not
        // just the tapped item, and falls back to an empty list if there is no adapter.
        adapterReason = FilterAdapter(data, R.color.orange, R.drawable.bg_tag_cause, R.drawable.bg_tag_cause_border, object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                (presenter as FilterMapPresenter?)?.setReasons(adapterReason?.getIdsSelected() ?: arrayListOf())
            }

        })
        rvCauses?.adapter = adapterReason
    }

    override fun setResults(data: List<FieldItem>) {
        adapterResult = FilterAdapter(data, R.color.secondary_text, R.drawable.bg_tag_result, R.drawable.bg_tag_result_border, object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                (presenter as FilterMapPresenter?)?.setResults(adapterResult?.getIdsSelected() ?: arrayListOf())
            }

        })
        rvResults?.adapter = adapterResult
    }

    override fun setCauseSel(data: List<Long>) {
        // Selections pushed from the presenter replace the adapter's own. The full rebind redraws
        // every chip.
        adapterReason?.setSelected(data)
        adapterReason?.notifyDataSetChanged()
    }

    override fun setResultSel(data: List<Long>) {
        adapterResult?.setSelected(data)
        adapterResult?.notifyDataSetChanged()
    }

    override fun setDate(start: Long, end: Long) {
        // Start and end are epoch milliseconds, shown as day.month.two-digit-year in the device's
        // default locale and time zone.
        btnDateFrom?.text = getString(R.string.maps_from, SimpleDateFormat(TAG_DATE, Locale.getDefault()).format(start))
        btnDateTo?.text = getString(R.string.maps_to, SimpleDateFormat(TAG_DATE, Locale.getDefault()).format(end))
    }

    override fun setRadius(radius: Int?) {
        // Null becomes bar position 50 with the box cleared. Setting the bar fires
        // onProgressChanged when the value changes, so the label follows.
        sbRadius?.progress = radius ?: 50
        cnbRadius?.isChecked = radius != null
    }

    override fun onSaved() {
        activity?.setResult(FilterMapActivity.CODE_UPDATE, Intent())
        activity?.finish()
    }

    override fun initAddress(lat: Double?, lng: Double?) {
        // A place counts as chosen only when both lat and lng are non-null. If either one is
        // missing, the prompt text shows and the map preview is hidden.
        txtPlace?.setText(if (lat != null && lng != null) R.string.filter_radius_place_done else R.string.filter_radius_place)
        imgMap?.visibility = if (lat != null && lng != null) View.VISIBLE else View.GONE
        imgMap?.loadImage(getMapImage(lat, lng))
    }

    private fun onSearch() {
        (presenter as FilterMapPresenter?)?.search()
    }

    private fun onStartPoint() {
        val intent = Intent(activity, ChooseLocationActivity::class.java)
        // The "mode" extra is false for this screen, and the location comes back under
        // CODE_GET_LOCATION.
        intent.putExtra("mode", false)
        activityCallback.openResultActivity(intent, ChooseLocationActivity.CODE_GET_LOCATION)
    }

    fun addAddress(lat: Double?, lng: Double?) {
        (presenter as FilterMapPresenter?)?.addAddress(lat, lng)
        // The presenter stores the coordinates first, then the label and map preview are refreshed
        // straight away.
        initAddress(lat, lng)
    }

    companion object {
        private const val TAG_DATE = "dd.MM.yy"
    }
}
