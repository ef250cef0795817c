/*
 * Shows and edits the post filter: the presenter resolved in init pushes stored filter state into
 * the widgets through the FilterView setters, and widget listeners send every change back to that
 * presenter. The type, industry and status lists each get a fresh FilterAdapter from their setter,
 * so the matching selection setters only take effect after the list setter has run. Search sends
 * the tags first and then the text query. The presenter signals completion through onSaved, which
 * closes the host activity with an update result.
 */
package org.soldavio.strikecom.screen.fragment.filter

import android.content.Intent
import android.view.View
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_filter_post.*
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
import org.soldavio.strikecom.screen.presenter.filter.FilterPresenter
import org.soldavio.strikecom.screen.view.filter.FilterView
import org.soldavio.strikecom.util.isNight
import org.soldavio.strikecom.util.loadImage

class FilterFragment : BaseFragment(), FilterView {

    /**
     * Each adapter stays null until its list setter builds it. Until then the selection setter for
     * that list is a no-op.
     */
    private var adapterType: FilterAdapter? = null
    private var adapterIndustries: FilterAdapter? = null
    private var adapterStatus: FilterAdapter? = null

    /**
     * The presenter is resolved at construction, with this fragment passed as its view, so it
     * exists before any layout is inflated. Everywhere below it is cast to a nullable
     * FilterPresenter.
     */
    init {
        setPresenter(
            App.kodein.direct.instance<FilterView, FilterPresenter>(arg = this)
        )
    }

    override fun getLayout(): Int {
        return R.layout.fragment_filter_post
    }

    override fun onSaved() {
        // The host activity returns FilterMapActivity.CODE_UPDATE with an empty Intent, so the
        // caller gets no data, only the signal to refresh.
        activity?.setResult(FilterMapActivity.CODE_UPDATE, Intent())
        activity?.finish()
    }

    override fun setContent(data: String?) {
        edtContent?.setText(data)
        // Moves the cursor to the end of the restored text. Null text puts it at position 0.
        edtContent?.setSelection(data?.length ?: 0)
    }

    /**
     * Both bounds are passed as Long values, which SimpleDateFormat formats as epoch milliseconds
     * using the TAG_DATE pattern and the device locale. The enable flag only ticks the checkbox,
     * and that tick feeds back through the chbDate listener.
     */
    override fun setDate(start: Long, end: Long, enable: Boolean) {
        btnDateFrom?.text =
            getString(R.string.maps_from, SimpleDateFormat(TAG_DATE, Locale.getDefault()).format(start))
        btnDateTo?.text =
            getString(R.string.maps_to, SimpleDateFormat(TAG_DATE, Locale.getDefault()).format(end))
        chbDate?.isChecked = enable
    }

    override fun setIndustries(data: List<FieldItem>) {
        adapterIndustries =
            FilterAdapter(
                data,
                R.color.orange,
                R.drawable.bg_tag_cause,
                R.drawable.bg_tag_cause_border,
                object : OnItemClickListener {
                    // On every click the whole current selection is sent, not the clicked
                    // position. The listener reads the field when the click happens, so it always
                    // uses the latest adapter.
                    override fun onItemClick(position: Int) {
                        (presenter as FilterPresenter?)?.setIndustries(adapterIndustries?.getIdsSelected() ?: arrayListOf())
                    }
                }
            )
        rvIndustry?.adapter = adapterIndustries
    }

    override fun setIndustriesSelec(data: List<Long>) {
        // The stored selection replaces the adapter's state, and the full redraw makes every tag
        // show it.
        adapterIndustries?.setSelected(data)
        adapterIndustries?.notifyDataSetChanged()
    }

    override fun setKind(data: Boolean?) {
        // Checking a different button fires the rgKind listener, which calls setKind on the
        // presenter again and updates section visibility. A null kind selects rbAll.
        rgKind?.check(
            when (data) {
                true -> R.id.rbStrike
                false -> R.id.rbNews
                else -> R.id.rbAll
            }
        )
    }

    override fun setRadius(data: Boolean, radius: Int, lat: Double?, lng: Double?) {
        // The checkbox is set before the progress so that onProgressChanged sees the new enabled
        // state. Both writes can fire their listeners and call setRadius on the presenter.
        cnbRadius?.isChecked = data
        sbRadius?.progress = radius
        initMap(lat, lng)
    }

    override fun setStatuses(data: List<FieldItem>) {
        adapterStatus =
            FilterAdapter(
                data,
                R.color.primary_text,
                R.drawable.bg_tag_status,
                R.drawable.bg_tag_status_border,
                object : OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        (presenter as FilterPresenter?)?.setStatuses(adapterStatus?.getIdsSelected() ?: arrayListOf())
                    }
                }
            )
        rvStatus?.adapter = adapterStatus
    }

    override fun setStatusesSel(data: List<Long>) {
        adapterStatus?.setSelected(data)
        adapterStatus?.notifyDataSetChanged()
    }

    override fun setTags(tags: List<String>) {
        tgTags?.setTags(tags)
    }

    override fun setTypes(data: List<FieldItem>) {
        adapterType =
            FilterAdapter(
                data,
                R.color.primary_dark,
                R.drawable.bg_tag_type,
                R.drawable.bg_tag_type_border,
                object : OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        (presenter as FilterPresenter?)?.setTypes(adapterType?.getIdsSelected() ?: arrayListOf())
                    }
                }
            )
        rvTypes?.adapter = adapterType
    }

    override fun setTypesSelec(data: List<Long>) {
        adapterType?.setSelected(data)
        adapterType?.notifyDataSetChanged()
    }

    override fun updateTheme() {
        super.updateTheme()
        // Night mode uses the night progress-map colour for every panel background and white for
        // secondary text.
        val bgColor = if (isNight()) R.color.progress_map_night else R.color.progress_map
        llType?.setBackgroundResource(bgColor)
        llIndustry?.setBackgroundResource(bgColor)
        llContent?.setBackgroundResource(bgColor)
        llDate?.setBackgroundResource(bgColor)
        llTag?.setBackgroundResource(bgColor)
        llTypes?.setBackgroundResource(bgColor)
        llStatus?.setBackgroundResource(bgColor)
        llRadius?.setBackgroundResource(bgColor)
        val secColor = if (isNight()) R.color.white else R.color.secondary_text
        edtContent?.setTextColor(
            ContextCompat.getColor(
                activity ?: return,
                if (isNight()) R.color.white else R.color.secondary_text
            )
        )
        val color = ContextCompat.getColor(activity ?: return, secColor)
        btnDateFrom?.setTextColor(color)
        btnDateTo?.setTextColor(color)
        txtRadius?.setTextColor(color)
        rbAll?.setTextColor(color)
        rbStrike?.setTextColor(color)
        txtTitleTk?.setTextColor(color)
        txtTitleAll?.setTextColor(color)
        rbNews?.setTextColor(color)
        // The place label inverts the scheme: orange text with an orange-bordered tag by day,
        // white text with a white border at night.
        txtPlace?.setTextColor(
            ContextCompat.getColor(activity ?: return, if (!isNight()) R.color.orange else R.color.white)
        )
        txtPlace?.setBackgroundResource(
            if (isNight()) R.drawable.bg_white_border else R.drawable.bg_tag_cause_border
        )
    }

    override fun initListeners() {
        rgKind?.setOnCheckedChangeListener { _, id ->
            when (id) {
                R.id.rbNews -> {
                    (presenter as FilterPresenter?)?.setKind(false)
                }
                R.id.rbStrike -> {
                    (presenter as FilterPresenter?)?.setKind(true)
                }
                else -> {
                    (presenter as FilterPresenter?)?.setKind(null)
                }
            }
            // The news kind hides the type, status, radius, industry and TK sections and their
            // dividers. The strike kind and the all kind show them.
            val visibility = if (id != R.id.rbNews) View.VISIBLE else View.GONE
            llTypes?.visibility = visibility
            vTypes?.visibility = visibility
            llStatus?.visibility = visibility
            vStatus?.visibility = visibility
            llRadius?.visibility = visibility
            llIndustry?.visibility = visibility
            vRadius?.visibility = visibility
            llTk?.visibility = visibility
        }

        btnSearch?.setOnClickListener {
            onSearch()
        }
        btnClear?.setOnClickListener {
            (presenter as FilterPresenter?)?.clearFilters()
        }
        txtPlace?.setOnClickListener {
            onStartPoint()
        }
        imgMap?.setOnClickListener {
            onStartPoint()
        }
        btnDateFrom?.setOnClickListener {
            activity?.let {
                (presenter as FilterPresenter?)?.openDateDialog(
                    it,
                    true
                )
            }
        }
        btnDateTo?.setOnClickListener {
            activity?.let {
                (presenter as FilterPresenter?)?.openDateDialog(
                    it,
                    false
                )
            }
        }
        txtRadius?.setOnClickListener {
            // Tapping the label toggles the checkbox, which in turn runs the cnbRadius listener.
            cnbRadius?.isChecked = !cnbRadius.isChecked
        }
        sbRadius?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                // This runs for programmatic changes as well as user drags. The radius is sent
                // only while the checkbox is ticked, otherwise null clears it.
                txtRadius?.text = getString(R.string.filter_radius, progress)
                (presenter as FilterPresenter?)?.setRadius(
                    if (cnbRadius?.isChecked == true) progress else null
                )
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
        // Enabling the radius sends the current slider value. Disabling it sends null.
        cnbRadius?.setOnCheckedChangeListener { _, isChecked ->
            (presenter as FilterPresenter?)?.setRadius(
                if (isChecked) sbRadius?.progress else null
            )
        }
        // The default is set after the listeners, so if it changes the progress, the label is
        // filled and the presenter receives 50 or null depending on the checkbox.
        sbRadius?.progress = 50
        chbDate?.setOnCheckedChangeListener { _, isChecked ->
            (presenter as FilterPresenter?)?.setDates(isChecked)
        }
    }

    private fun onSearch() {
        (presenter as FilterPresenter?)?.setTags(tgTags.tags.toMutableList())
        (presenter as FilterPresenter?)?.search(edtContent?.text?.toString())
    }

    private fun onStartPoint() {
        val intent = Intent(activity, ChooseLocationActivity::class.java)
        // The picker is opened with a false "mode" extra. Its result comes back through
        // activityCallback, not to this fragment.
        intent.putExtra("mode", false)
        activityCallback.openResultActivity(intent, ChooseLocationActivity.CODE_GET_LOCATION)
    }

    fun addAddress(lat: Double?, lng: Double?) {
        (presenter as FilterPresenter?)?.addAddress(lat, lng)
        initMap(lat, lng)
    }

    private fun initMap(lat: Double?, lng: Double?) {
        // Both coordinates must be non-null for the preview to show. If either is null, the
        // preview is hidden and the label asks for a place.
        imgMap?.visibility = if (lat != null && lng != null) View.VISIBLE else View.GONE
        txtPlace?.setText(
            if (lat != null && lng != null) R.string.filter_radius_place_done
            else R.string.filter_radius_place
        )
        // The map image is requested even when the coordinates are null.
        imgMap?.loadImage(getMapImage(lat, lng))
    }

    companion object {
        /**
         * Day, month and two-digit year, separated by dots.
         */
        private const val TAG_DATE = "dd.MM.yy"
    }

}
