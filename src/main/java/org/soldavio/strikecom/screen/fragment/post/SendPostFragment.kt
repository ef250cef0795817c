/*
 * Provides the form for writing or editing a post: it fills widgets from an Event, gathers the
 * user's input and hands it to SendPostPresenter. Spinner adapters and the gallery adapter are
 * held in fields. Each spinner has a leading not-chosen row, so spinner positions are one more
 * than adapter positions. The gallery list always ends with an add item, so new media are inserted
 * just before it. The adapters should be set before initData runs, or its spinner selections fall
 * back to row 0. After each change to source text, content, location or media, isCheckPost hands
 * the current state to the presenter, and onSendActive turns the send button on or off.
 */
package org.soldavio.strikecom.screen.fragment.post

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import com.makeramen.roundedimageview.RoundedImageView
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_send_post.*
import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.base.PermissionListener
import org.soldavio.strikecom.activity.other.ChooseLocationActivity
import org.soldavio.strikecom.activity.post.InputActivity
import org.soldavio.strikecom.activity.post.PostsShortActivity
import org.soldavio.strikecom.activity.post.SendPostActivity
import org.soldavio.strikecom.adapter.models.GalleryItem
import org.soldavio.strikecom.adapter.other.AdressAdapter
import org.soldavio.strikecom.adapter.post.PostGalleryAdapter
import org.soldavio.strikecom.adapter.post.SendPostPageAdapter
import org.soldavio.strikecom.adapter.spinner.SpinerFisrtAdapter
import org.soldavio.strikecom.listener.BaseEditTextListener
import org.soldavio.strikecom.net.response.address.BaseAddress
import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.net.response.post.Content
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.net.response.post.Video
import org.soldavio.strikecom.screen.fragment.base.BaseImageCropFragment
import org.soldavio.strikecom.screen.presenter.post.SendPostPresenter
import org.soldavio.strikecom.screen.view.post.SendPostView
import org.soldavio.strikecom.util.DialogUtil
import org.soldavio.strikecom.util.Setting
import org.soldavio.strikecom.util.isNight
import org.soldavio.strikecom.util.loadImage

/**
 * The base fragment supplies openCamera, openAlbums, checkNetwork, activityCallback, localeCode,
 * getMapImage and addTextWatcher, which the code below relies on.
 */
class SendPostFragment : BaseImageCropFragment(), SendPostView {

    /**
     * Holds videos first, then images, then the trailing add item. It stays null until
     * initImagesVideos runs, so sendPost and isCheckPost fall back to empty lists.
     */
    private var adapterGallery: PostGalleryAdapter? = null
    /**
     * Each of these adapters lacks the spinner's first, not-chosen row, so spinner row p maps to
     * adapter item p - 1.
     */
    private var adapterType: SpinerFisrtAdapter? = null
    private var adapterStatus: SpinerFisrtAdapter? = null
    private var adapterResult: SpinerFisrtAdapter? = null
    private var adapterCause: SpinerFisrtAdapter? = null
    private var adapterIndustry: SpinerFisrtAdapter? = null
    private var adapterCountry: SpinerFisrtAdapter? = null
    /**
     * Suggestion lists for the region and city fields. onAddress fills them, and clearRegion and
     * clearArea empty them.
     */
    private var adapterRegion: AdressAdapter? = null
    private var adapterArea: AdressAdapter? = null

    private var pageAdapter: SendPostPageAdapter? = null

    /**
     * -1 means the next picked image is appended to the gallery. Any other value is the index of
     * the item whose image gets replaced, and addImageToAdapter resets it to -1 after use.
     */
    private var positionUpdate: Int = -1
    /**
     * Set only by updateKind. It is sent with the post and decides which strike-only sections are
     * shown.
     */
    private var isStrike: Boolean = true

    init {
        // Resolved in init with this fragment as the view argument, so the presenter exists before
        // any lifecycle callback uses it.
        presenter = App.kodein.direct.instance<SendPostView, SendPostPresenter>(arg = this)
    }

    override fun getLayout(): Int = R.layout.fragment_send_post

    /**
     * A null model gives a blank new post: placeholder content text, empty source, no tags, news
     * kind and every spinner on row 0.
     */
    override fun initData(model: Event?) {
        btnContent?.text = model?.getContent(localeCode) ?: getString(R.string.send_post_content_input)
        edtSource?.setText(model?.link ?: "")
        edtSource?.setSelection(model?.link?.length ?: 0)
        // The checkbox shows only to admins when the model is explicitly not moderated. A null
        // model gives null == false, which is false, so it stays INVISIBLE.
        cnbModerate?.visibility = if ((model?.isModerated == false) &&
                (presenter?.isAdmin() == true)) View.VISIBLE else View.INVISIBLE

        (cnbModerate?.layoutParams as? LinearLayout.LayoutParams)
                ?.bottomMargin = resources
                .getDimensionPixelOffset((if (presenter?.isAdmin() == true) R.dimen.root_toolbar_size
                else R.dimen.root_padding_middle))

        // With a null model, isModerated is null, so the checkbox copies its visibility. Since
        // that is INVISIBLE, it ends up unchecked, and sendPost then sends false.
        cnbModerate?.isChecked = model?.isModerated ?: (cnbModerate?.visibility == View.VISIBLE)

        // Any model that is not a strike, including a null model, starts in news mode.
        updateKind(if (model?.isStrike == true) R.id.btnStrike else R.id.btnNews)

        tgTags?.setTags(model?.tags ?: ArrayList())

        // Adds one to skip the not-chosen row: real position 2 selects spinner row 3. If the
        // adapter is still null, -1 + 1 selects row 0.
        spIndustry?.setSelection((adapterIndustry?.getRealPosition(model?.industryId) ?: -1) + 1)
        spType?.setSelection((adapterType?.getRealPosition(model?.type) ?: -1) + 1)
        spCause?.setSelection((adapterCause?.getRealPosition(model?.cause) ?: -1) + 1)
        spStatus?.setSelection((adapterStatus?.getRealPosition(model?.status) ?: -1) + 1)
        spResult?.setSelection((adapterResult?.getRealPosition(model?.result) ?: -1) + 1)

        initLocation(model)

        initImagesVideos(model)

        edtFactory?.setText(model?.factory)
        edtFactory?.setSelection(model?.factory?.length ?: 0)

        // Runs after all fields are filled, so the send button state matches the loaded post.
        isCheckPost()
    }

    /**
     * Mutates the list it is given by appending the add item. It returns without building an
     * adapter if the fragment is detached.
     */
    override fun initImagesVideos(items: MutableList<GalleryItem>) {

        // Trailing empty item serves as the "add" button
        items.add(GalleryItem(null, false, true))

        adapterGallery = PostGalleryAdapter(activity ?: return, items, null, object : PostGalleryAdapter.GalleryListener {

            // Dispatches on the id of the tapped view. Any id other than camera or video opens the
            // albums.
            override fun onAddVideoOrImage(position: Int, id: Int) {
                if (id == R.id.imgAddCamera) {
                    openCamera()
                } else if (id == R.id.imgAddVideo) {
                    onAddVideo()
                } else {
                    openAlbums()
                }
            }

            override fun onItemClick(position: Int) {

            }

            override fun onPlayVideo(video: Video?) {

            }

            override fun openFullMap(event: Event?) {

            }

            // Stores the position before opening a picker, so the image that comes back in
            // addImageToAdapter replaces this item's image instead of adding a new item.
            override fun onUpdateImageForVideo(position: Int, id: Int) {
                if (id == R.id.imgAddCamera) {
                    positionUpdate = position
                    openCamera()
                } else {
                    positionUpdate = position
                    openAlbums()
                }
            }

        })
        rvGallery?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        rvGallery?.adapter = adapterGallery
    }

    private fun initImagesVideos(item: Event?) {
        // A null event gives empty lists, so the gallery shows only the add item.
        initImagesVideos(initItems(item?.images ?: ArrayList(), item?.videos ?: ArrayList()))
    }

    /**
     * Images are wrapped in Video with their path. The second GalleryItem argument is true for
     * video entries and false for images.
     */
    private fun initItems(images: List<String>, videos: List<Video>): MutableList<GalleryItem> {
        val items = mutableListOf<GalleryItem>()
        items.addAll(videos.map { GalleryItem(it, true, true) })
        items.addAll(images.map { GalleryItem(Video(it), false, true) })
        return items
    }

    override fun initListeners() {

        btnSend?.setOnClickListener { sendPost() }
        btnLocation?.setOnClickListener { openLocationScreen() }

        // Join and branch open the same presenter screen, with true for join and false for branch.
        // Each checks the network first.
        btnJoin?.setOnClickListener {
            if (checkNetwork()) (presenter as? SendPostPresenter)?.openOldPostScreen(true)
        }

        btnBranch?.setOnClickListener {
            if (checkNetwork()) (presenter as? SendPostPresenter)?.openOldPostScreen(false)
        }

        // Does nothing when the fragment is detached and no activity is available for the dialog.
        btnDate?.setOnClickListener { (presenter as? SendPostPresenter)?.showDateDialog(activity ?: return@setOnClickListener) }

        btnStrike?.setOnClickListener { updateKind(it.id) }
        btnNews?.setOnClickListener { updateKind(it.id) }

        btnContent?.setOnClickListener { openContentScreen() }

        tgTags?.submitTag()

        addTextWatcher(edtSource)

        initAddressFields()
    }

    /**
     * Wires a cascade from the country spinner to the region field to the city field. Each `?:
     * return` below exits the whole method, so on a detached fragment the later region and city
     * wiring is skipped.
     */
    private fun initAddressFields() {
        spCountry?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Row 0 means no country. Any other row maps to adapter item position - 1.
                val model = if (position == 0) null else adapterCountry?.getItem(position - 1) as FieldItem

                (presenter as? SendPostPresenter)?.setCountry(model)

                // The region field is hidden whenever no country is chosen.
                this@SendPostFragment.view?.findViewById<AppCompatAutoCompleteTextView>(R.id.edtRegion)?.visibility = if (model == null) View.GONE else View.VISIBLE
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        adapterRegion = AdressAdapter(activity ?: return)
        view?.findViewById<AutoCompleteTextView>(R.id.edtRegion)?.setAdapter(adapterRegion ?: return)
        view?.findViewById<AutoCompleteTextView>(R.id.edtRegion)?.setOnItemClickListener { parent, itemView, position, id ->
            onRegionSelected(parent, itemView, position, id)
        }

        edtRegion.addTextChangedListener(object : BaseEditTextListener {
            override fun afterTextChanged(s: Editable?) {
                // Fewer than three characters, such as "Ma", clears and hides the city field and
                // drops the region choice while keeping the typed text. Three or more, such as
                // "Mad", starts a region search.
                if ((s?.length ?: 0) < 3) {
                    clearArea(true)
                    clearRegion(false)
                } else {
                    (presenter as? SendPostPresenter)?.searchRegion(s.toString())
                }
            }
        })

        // Tapping the field reopens the suggestion list. Returning false lets normal focus and
        // cursor handling go on.
        view?.findViewById<AutoCompleteTextView>(R.id.edtRegion)?.setOnTouchListener { v, event ->
            onRegionTouch(v, event)
        }

        adapterArea = AdressAdapter(activity ?: return)
        view?.findViewById<AutoCompleteTextView>(R.id.edtCity)?.setAdapter(adapterArea ?: return)
        view?.findViewById<AutoCompleteTextView>(R.id.edtCity)?.setOnItemClickListener { parent, itemView, position, id ->
            onAreaSelected(parent, itemView, position, id)
        }

        edtCity.addTextChangedListener(object : BaseEditTextListener {
            override fun afterTextChanged(s: Editable?) {
                // Below three characters, only the city suggestions and the presenter's area are
                // reset. The typed text and the field's visibility are kept.
                if ((s?.length ?: 0) < 3) {
                    clearArea(false)
                } else {
                    (presenter as? SendPostPresenter)?.searchArea(s.toString())
                }
            }
        })

        view?.findViewById<AutoCompleteTextView>(R.id.edtCity)?.setOnTouchListener { v, event ->
            onAreaTouch(v, event)
        }
    }

    /**
     * Takes the suggestion at the clicked position, stores it in the presenter, writes its name
     * with the cursor at the end, and reveals the city field. The setText call fires the region
     * watcher again.
     */
    private fun onRegionSelected(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
        val region = adapterRegion?.getItem(position)

        (presenter as? SendPostPresenter)?.setRegion(region)

        view?.findViewById<AutoCompleteTextView>(R.id.edtRegion)?.setText(region?.name)
        view?.findViewById<AutoCompleteTextView>(R.id.edtRegion)?.setSelection(region?.name?.length ?: 0)

        view?.findViewById<AppCompatAutoCompleteTextView>(R.id.edtCity)?.visibility = View.VISIBLE
    }

    /**
     * Always returns false so the touch is not consumed.
     */
    private fun onRegionTouch(v: View?, event: MotionEvent?): Boolean {
        view?.findViewById<AutoCompleteTextView>(R.id.edtRegion)?.showDropDown()
        return false
    }

    /**
     * Mirrors onRegionSelected for the city field. Its setText likewise fires the city watcher
     * again.
     */
    private fun onAreaSelected(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
        val area = adapterArea?.getItem(position)

        (presenter as? SendPostPresenter)?.setArea(area)

        view?.findViewById<AutoCompleteTextView>(R.id.edtCity)?.setText(area?.name)
        view?.findViewById<AutoCompleteTextView>(R.id.edtCity)?.setSelection(area?.name?.length ?: 0)
    }

    private fun onAreaTouch(v: View?, event: MotionEvent?): Boolean {
        view?.findViewById<AutoCompleteTextView>(R.id.edtCity)?.showDropDown()
        return false
    }

    /**
     * An empty or null address shows the placeholder text. The map preview is still requested from
     * the coordinates, even when they are null.
     */
    private fun initLocation(post: Event?) {
        val address = post?.address
        view?.findViewById<TextView>(R.id.btnLocation)?.text = if (address.isNullOrEmpty()) getString(R.string.send_post_location_empty) else address

        loadImage(post?.lat, post?.lng)
    }

    private fun openContentScreen() {
        (presenter as? SendPostPresenter)?.openEditScreen()
    }

    /**
     * Asks for READ_EXTERNAL_STORAGE through the host. Only when it is granted does the link
     * dialog open, and the entered text goes to addOtherVideoToAdapter. A denial shows the
     * full-permission error.
     */
    private fun onAddVideo() {
        activityCallback.openPermission(object : PermissionListener {
            override fun onError() = showMessageError(R.string.error_full_permission)

            override fun onComplete() {
                DialogUtil.showAddFileDialog(activity ?: return, R.string.send_post_video_title, R.string.send_post_video_content, false, object : DialogUtil.Companion.ListenerDialogInput {
                    override fun onSelectItem(position: Int, input: String?, dialog: DialogInterface?) = addOtherVideoToAdapter(input)
                })
            }

        }, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    override fun isCrop() = false

    private fun openLocationScreen() {
        if (!checkNetwork()) return
        (presenter as? SendPostPresenter)?.openLocationScreen()
    }

    /**
     * Gathers every field and hands it to the presenter. Strike-only spinners and the factory text
     * are read even in news mode, when their sections are hidden.
     */
    private fun sendPost() {
        if (!checkNetwork()) return
        val source = edtSource?.text.toString()
        val videos = adapterGallery?.videos ?: mutableListOf()
        val images = adapterGallery?.images ?: mutableListOf()
        // Position 0 of each spinner is the "not chosen" entry
        val typeId = if (spType.selectedItemPosition == 0) null
        else (adapterType?.getItem(spType.selectedItemPosition - 1) as FieldItem).id
        val causeId = if (spCause.selectedItemPosition == 0) null
        else (adapterCause?.getItem(spCause.selectedItemPosition - 1) as FieldItem).id
        val statusId = if (spStatus.selectedItemPosition == 0) null
        else (adapterStatus?.getItem(spStatus.selectedItemPosition - 1) as FieldItem).id
        val resultId = if (spResult.selectedItemPosition == 0) null
        else (adapterResult?.getItem(spResult.selectedItemPosition - 1) as FieldItem).id
        val industryId = if (spIndustry.selectedItemPosition == 0) null
        else (adapterIndustry?.getItem(spIndustry.selectedItemPosition - 1) as FieldItem).id
        val factory = edtFactory?.text.toString()
        val tags = tgTags.tags.toMutableList()
        // Casts each child to CheckBox and its tag to Long. This relies on setNetworks having put
        // only checkboxes here, each tagged with its FieldItem id.
        val socialIds = llChb
                ?.children?.filter { (it as CheckBox).isChecked }
                ?.map { (it.tag as Long) }?.toList()
        (presenter as? SendPostPresenter)?.sendPost(
                source,
                factory,
                videos,
                images,
                socialIds,
                typeId,
                statusId,
                resultId,
                industryId,
                causeId,
                tags,
                isStrike,
                cnbModerate?.isChecked ?: true
        )
    }

    /**
     * Clears the progress text on every show or hide, so an old value never lingers into the next
     * operation.
     */
    override fun showHideProgress(isShowHide: Boolean) {
        super.showHideProgress(isShowHide)

        txtProgress?.text = ""
    }

    /**
     * Posts to the UI thread, so callers may report progress from any thread.
     */
    override fun onProgress(progress: String) {
        activity?.runOnUiThread {
            txtProgress?.text = progress
        }
    }

    /**
     * isStrike is true only for the btnStrike id, and any other id selects news. The two button
     * backgrounds swap, and the strike-only sections follow isStrike.
     */
    override fun updateKind(id: Int) {
        isStrike = (id == R.id.btnStrike)

        btnStrike?.setBackgroundResource(if (isStrike) R.drawable.bg_tag_type else R.drawable.bg_tag_result)
        btnNews?.setBackgroundResource(if (isStrike) R.drawable.bg_tag_result else R.drawable.bg_tag_type)

        edtFactory?.visibility = if (isStrike) View.VISIBLE else View.GONE
        txtFactory?.visibility = if (isStrike) View.VISIBLE else View.GONE
        llIndustry?.visibility = if (isStrike) View.VISIBLE else View.GONE
        llStatus?.visibility = if (isStrike) View.VISIBLE else View.GONE
        llType?.visibility = if (isStrike) View.VISIBLE else View.GONE
        llResult?.visibility = if (isStrike) View.VISIBLE else View.GONE
        llOld?.visibility = if (isStrike) View.VISIBLE else View.GONE
        llCause?.visibility = if (isStrike) View.VISIBLE else View.GONE
        llLocation?.visibility = if (isStrike) View.VISIBLE else View.GONE
        // The address section needs both strike mode and admin rights.
        llAdress?.visibility = if (isStrike && presenter?.isAdmin() == true) View.VISIBLE else View.GONE
    }

    /**
     * Hands the current source text, videos and images to the presenter. It is called after every
     * change to content, location, media or source text.
     */
    private fun isCheckPost() {
        (presenter as? SendPostPresenter)?.isCheckPost(
                edtSource?.text.toString(), adapterGallery?.videos ?: mutableListOf(), adapterGallery?.images
                ?: mutableListOf())
    }

    /**
     * This and the other list setters return without replacing the adapter if the fragment is
     * detached. Setting a new adapter resets that spinner, so initData should run afterwards.
     */
    override fun setStatuses(data: List<FieldItem>) {
        adapterStatus = SpinerFisrtAdapter(activity ?: return, data.toMutableList())
        spStatus?.adapter = adapterStatus
    }

    /**
     * The type switch and social network sections are shown to admins only.
     */
    override fun initViews() {
        super.initViews()

        llTypes?.visibility = if (presenter?.isAdmin() == true) View.VISIBLE else View.GONE
        llSocial?.visibility = if (presenter?.isAdmin() == true) View.VISIBLE else View.GONE
    }

    override fun setResults(data: List<FieldItem>) {
        adapterResult = SpinerFisrtAdapter(activity ?: return, data.toMutableList())
        spResult?.adapter = adapterResult
    }

    override fun setTypes(data: List<FieldItem>) {
        adapterType = SpinerFisrtAdapter(activity ?: return, data.toMutableList())
        spType?.adapter = adapterType
    }

    /**
     * Clears the old checkboxes first, so repeated calls do not stack duplicates. Each box's tag
     * holds the id that sendPost reads back.
     */
    override fun setNetworks(data: List<FieldItem>) {
        llChb?.removeAllViews()
        data.forEach {
            val chb = CheckBox(activity)
            chb.text = it.name
            chb.tag = it.id
            // buttonTintList exists only from API 21, so older devices keep the default tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Inside the inline forEach, `return` exits setNetworks itself, so a detached
                // fragment stops adding boxes.
                chb.buttonTintList = ContextCompat.getColorStateList(activity ?: return, R.color.primary_dark)
            }
            chb.setTextColor(ContextCompat.getColor(activity ?: return, if (isNight()) R.color.white else R.color.secondary_text))
            view?.findViewById<LinearLayout>(R.id.llChb)
                    ?.addView(chb)
        }
    }

    override fun setCauses(data: List<FieldItem>) {
        adapterCause = SpinerFisrtAdapter(activity ?: return, data.toMutableList())
        spCause?.adapter = adapterCause
    }

    /**
     * The date is in seconds and is multiplied by 1000 for SimpleDateFormat's milliseconds. A null
     * date shows the placeholder title and no clear icon.
     */
    override fun setDate(date: Long?) {
        btnDate.text = date?.run {
            SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(date * 1000)
        } ?: getString(R.string.short_post_title_date)

        // The end drawable, the clear icon, is set only while a date is present.
        btnDate?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_date, 0, date?.run { R.drawable.remove_text } ?: 0, 0)

        val dateView = btnDate
        // Replaces any earlier touch listener on each call.
        btnDate?.setOnTouchListener(object : View.OnTouchListener {
            // A tap on the end drawable clears the chosen date
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                val textView = dateView ?: return false
                // Index 2 of compoundDrawables is the end (right) drawable. When no date is set it
                // is null, and the touch passes on.
                val clearIcon = textView.compoundDrawables.getOrNull(2) ?: return false
                if (event == null || event.action != MotionEvent.ACTION_UP) return false
                // The hit zone runs from the width minus the right padding minus the icon width.
                // Example: width 400, padding 16 and icon 48 means only UP events at x ≥ 336 clear
                // the date. Returning true consumes the UP, so the date dialog does not open as
                // well.
                if (event.x < textView.width - textView.paddingRight - clearIcon.bounds.width()) return false
                (presenter as? SendPostPresenter)?.setDate(null)
                return true
            }
        })
    }

    /**
     * Picks a title by locale, each with its own fallback order. Example: DE with a null titleDe
     * tries title, then titleEn, then titleEs. If all are null, the button text becomes null.
     */
    fun setContent(desc: Content?) {
        btnContent?.text = when (localeCode) {
            Setting.Default.EN -> desc?.titleEn
                    ?: desc?.title ?: desc?.titleDe ?: desc?.titleEs
            Setting.Default.ES, Setting.Default.GL -> desc?.titleEs ?: desc?.title
            ?: desc?.titleEn ?: desc?.titleDe
            Setting.Default.DE -> desc?.titleDe ?: desc?.title ?: desc?.titleEn
            ?: desc?.titleEs
            else -> desc?.title ?: desc?.titleEn ?: desc?.titleDe ?: desc?.titleEs
        }

        (presenter as? SendPostPresenter)?.setContent(desc)

        isCheckPost()
    }

    /**
     * Every `?: return` aborts the rest of the restyling when the fragment is detached. The
     * colours below depend on night mode.
     */
    override fun updateTheme() {
        super.updateTheme()

        val progressColor = ContextCompat.getColor(activity ?: return, if (isNight()) R.color.progress_map_night else R.color.progress_map)
        rlGallery?.setBackgroundColor(progressColor)
        rlSource?.setBackgroundColor(progressColor)
        rlContent?.setBackgroundColor(progressColor)
        llFactory?.setBackgroundColor(progressColor)
        llTag?.setBackgroundColor(progressColor)
        llDate?.setBackgroundColor(progressColor)
        llLocation?.setBackgroundColor(progressColor)
        llIndustry?.setBackgroundColor(progressColor)
        llType?.setBackgroundColor(progressColor)
        llCause?.setBackgroundColor(progressColor)
        llStatus?.setBackgroundColor(progressColor)
        llSocial?.setBackgroundColor(progressColor)
        llResult?.setBackgroundColor(progressColor)

        edtSource?.setTextColor(ContextCompat.getColor(activity
                ?: return, if (isNight()) R.color.white else R.color.colorPrimaryDark))

        txtOldTitle?.setTextColor(ContextCompat.getColor(activity
                ?: return, if (isNight()) R.color.white else R.color.colorPrimaryDark))

        edtRegion?.setTextColor(ContextCompat.getColor(activity ?: return, if (isNight()) R.color.white else R.color.content_text))
        edtCity?.setTextColor(ContextCompat.getColor(activity ?: return, if (isNight()) R.color.white else R.color.content_text))

        val contentColor = ContextCompat.getColor(activity ?: return, if (isNight()) R.color.white else R.color.secondary_text)
        btnContent?.setTextColor(contentColor)
        edtFactory?.setTextColor(contentColor)
        btnDate?.setTextColor(contentColor)

        tgTags?.setBackgroundResource(if (isNight()) R.drawable.bg_trans else R.drawable.bg_edt_stroke)
        edtSource?.setBackgroundResource(if (isNight()) R.drawable.bg_edt_stroke_night else R.drawable.bg_edt_stroke)
    }

    /**
     * Only withEdt clears and hides the city field. Clearing its text fires the city watcher,
     * which calls clearArea(false) once more. The suggestions and the presenter's area are always
     * reset.
     */
    override fun clearArea(withEdt: Boolean) {
        if (withEdt) {
            view?.findViewById<AutoCompleteTextView>(R.id.edtCity)?.text?.clear()
            view?.findViewById<AppCompatAutoCompleteTextView>(R.id.edtCity)?.visibility = View.GONE
        }
        adapterArea?.clear()
        (presenter as? SendPostPresenter)?.setArea(null)
    }

    /**
     * Same pattern for the region field. Clearing its text fires the region watcher, which also
     * clears the area.
     */
    override fun clearRegion(withEdt: Boolean) {
        if (withEdt) {
            view?.findViewById<AutoCompleteTextView>(R.id.edtRegion)?.text?.clear()
            view?.findViewById<AppCompatAutoCompleteTextView>(R.id.edtRegion)?.visibility = View.GONE
        }
        adapterRegion?.clear()
        (presenter as? SendPostPresenter)?.setRegion(null)
    }

    /**
     * This and the next two methods start screens for a result. The request code identifies which
     * screen answered.
     */
    override fun openUpdateInfoPostScreen(bundle: Bundle) {
        activityCallback.openResultActivity(Intent(activity, InputActivity::class.java).apply {
            putExtras(bundle)
        }, InputActivity.CODE_UPDATE)
    }

    override fun openLocationScreen(bundle: Bundle) {
        activityCallback.openResultActivity(Intent(activity, ChooseLocationActivity::class.java).apply {
            putExtras(bundle)
        }, ChooseLocationActivity.CODE_GET_LOCATION)
    }

    override fun openOldPostScreen(bundle: Bundle) {
        // Checks the network again here, even though the click handlers already did.
        if (checkNetwork()) activityCallback.openResultActivity(Intent(activity, PostsShortActivity::class.java).apply {
            putExtras(bundle)
        }, PostsShortActivity.CODE_GET_OLD)
    }

    /**
     * Updates the location text and map like initLocation, then stores the place in the presenter
     * and rechecks the send state.
     */
    fun addAddress(lat: Double?, lng: Double?, address: String?) {

        view?.findViewById<TextView>(R.id.btnLocation)?.text = if (address.isNullOrEmpty()) getString(R.string.send_post_location_empty) else address

        loadImage(lat, lng)

        (presenter as? SendPostPresenter)?.addAddress(lat, lng, address)

        isCheckPost()
    }

    private fun loadImage(lat: Double?, lng: Double?) {
        view?.findViewById<RoundedImageView>(R.id.imgMap)?.loadImage(getMapImage(lat, lng))
    }

    companion object {

        const val PATTERN_YOUTUBE = "(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/|\\/v\\/|\\/e\\/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%\u200c\u200b2F|youtu.be%2F|%2Fv%2F)[^#\\&\\?\\n]*"

    }

    /**
     * A null link is ignored. The new video goes just before the add item: with 3 items (2 media
     * plus add) it is inserted at index 2. A link containing the checked host prefix gets kind 2,
     * and any other link gets kind 3.
     */
    fun addOtherVideoToAdapter(link: String?) {
        if (link == null) return

        val size = adapterGallery?.itemCount ?: 1

        adapterGallery?.addItem(size - 1, GalleryItem(Video(link, if (link.contains("https://vk.com/")) 2 else 3), true, true))
        adapterGallery?.notifyDataSetChanged()

        isCheckPost()
    }

    /**
     * Inserts just before the add item with kind 1, like addOtherVideoToAdapter. It then hides the
     * progress.
     */
    override fun addVideoToAdapter(link: String) {
        val size = adapterGallery?.itemCount ?: 1

        adapterGallery?.addItem(size - 1, GalleryItem(Video(link, 1), true, true))
        adapterGallery?.notifyDataSetChanged()

        isCheckPost()
        showHideProgress(false)
    }

    /**
     * A pending positionUpdate replaces that item's image without rerunning isCheckPost. Otherwise
     * the image is inserted just before the add item.
     */
    override fun addImageToAdapter(path: String) {

        if (positionUpdate != -1) {
            adapterGallery?.getItem(positionUpdate)?.data?.image = path
            adapterGallery?.notifyDataSetChanged()

            positionUpdate = -1
        } else {
            val size = adapterGallery?.itemCount ?: 1

            adapterGallery?.addItem(size - 1, GalleryItem(Video(path), false, true))
            adapterGallery?.notifyDataSetChanged()

            isCheckPost()
        }

    }

    override fun onTextEdited() = isCheckPost()

    /**
     * Enables or disables sending according to the flag it receives.
     */
    override fun onSendActive(isActive: Boolean) {
        btnSend?.isEnabled = isActive
    }

    /**
     * Type 1 adds results to the region suggestions and type 2 to the city suggestions, and the
     * matching dropdown opens. Any other type is ignored, but the progress is hidden in every
     * case.
     */
    override fun onAddress(result: List<BaseAddress>, type: Int) {
        when (type) {
            1 -> {
                adapterRegion?.addAll(result)
                adapterRegion?.notifyDataSetChanged()
                view?.findViewById<AppCompatAutoCompleteTextView>(R.id.edtRegion)?.showDropDown()
            }
            2 -> {
                adapterArea?.addAll(result)
                adapterArea?.notifyDataSetChanged()
                view?.findViewById<AppCompatAutoCompleteTextView>(R.id.edtCity)?.showDropDown()
            }
        }

        showHideProgress(false)
    }

    override fun setCountries(data: List<FieldItem>) {
        adapterCountry = SpinerFisrtAdapter(activity ?: return, data.toMutableList())
        spCountry?.adapter = adapterCountry
    }

    override fun setIndustries(data: List<FieldItem>) {
        adapterIndustry = SpinerFisrtAdapter(activity ?: return, data.toMutableList())
        spIndustry?.adapter = adapterIndustry
    }

    /**
     * Returns the presenter's model under the "id" extra. The result code depends on admin rights,
     * and the screen then closes through a back press.
     */
    override fun onSend(isAdmin: Boolean) {
        val intent = Intent().apply {
            putExtra("id", (presenter as? SendPostPresenter)?.getModel())
        }
        activity?.setResult(if (isAdmin) SendPostActivity.CODE_ADMIN_UPDATE else SendPostActivity.CODE_UPDATE, intent)

        (activity as? ComponentActivity)?.onBackPressed()
    }

    override fun initOldPost(data: List<Event>) {
        pageAdapter = SendPostPageAdapter(activity ?: return, data)
        vpMain?.adapter = pageAdapter
        // Keeps every page in memory, so swiping through old posts never rebuilds one.
        vpMain?.offscreenPageLimit = data.size
    }

    /**
     * Public entry through which a chosen old post is passed to the presenter together with its
     * join or branch flag.
     */
    fun addOldPost(model: Event?, joinOrBranch: Boolean) {
        (presenter as? SendPostPresenter)?.addOldPost(model, joinOrBranch)
    }

}
