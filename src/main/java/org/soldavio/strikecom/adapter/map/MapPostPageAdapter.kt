/*
 * Builds one ViewPager page per Event in tabs, each inflated from item_post and filled with the
 * event's text, dates, labelled field rows, preview image and action icons. instantiateItem does
 * all the binding: it themes the card for night mode, looks up field labels in mapFields by each
 * row's tag, picks a preview source, and routes every tap to PageListener with the page position.
 * setFields swaps the label table, but only pages instantiated afterwards show the new labels.
 * destroyItem detaches a page and clears its preview drawable, while favourite state is read from
 * the Setting injected through Kodein.
 */
package org.soldavio.strikecom.adapter.map

import android.annotation.SuppressLint
import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import java.text.SimpleDateFormat
import java.util.Locale
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.adapter.post.PostsFastAdapter
import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.net.response.post.Video
import org.soldavio.strikecom.util.Setting
import org.soldavio.strikecom.util.isNight
import org.soldavio.strikecom.util.loadImage

class MapPostPageAdapter(private val context: Context?, private var tabs: List<Event>,
                         private val listener: PageListener?) : PagerAdapter() {

    /**
     * Resolved lazily from the app's Kodein container; supplies the favourite ids, the isNoAuth
     * flag and the code passed to getContent.
     */
    private val setting: Setting by App.kodein.instance()

    /**
     * Starts empty, so every field row is hidden until setFields supplies labels.
     */
    private var mapFields: Map<String, HashMap<Long, FieldItem>> = HashMap()

    private val views = SparseArray<View>()
    /**
     * Inflater is resolved once from the context and reused for every page.
     */
    private val layoutInflater: LayoutInflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    private fun isFavorites(uuid: Long?): Boolean {
        return setting.idsFavorites.contains(uuid)
    }

    /**
     * Setting the preview drawable to null drops the page's reference to the loaded image once the
     * page leaves the container.
     */
    override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
        val layout = any as LinearLayout
        container.removeView(layout)
        layout.findViewById<ImageView>(R.id.imgPreview)?.setImageDrawable(null)
    }

    override fun getCount() = tabs.size

    fun getItem(position: Int) = tabs[position]

    @SuppressLint("SetTextI18n")
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // attachToRoot is false because the view is added to the container only after binding, at
        // the end of this method.
        val view = layoutInflater.inflate(R.layout.item_post, container, false)

        val tvName = view.findViewById<TextView>(R.id.txtName)
        val tvContent = view.findViewById<TextView>(R.id.txtContent)
        val tvTime = view.findViewById<TextView>(R.id.txtTime)
        val tvDate = view.findViewById<TextView>(R.id.txtDate)
        val tvType = view.findViewById<TextView>(R.id.txtType)
        val tvStatus = view.findViewById<TextView>(R.id.txtStatus)
        val tvCause = view.findViewById<TextView>(R.id.txtCause)
        val tvResult = view.findViewById<TextView>(R.id.txtResult)
        val tvViews = view.findViewById<TextView>(R.id.txtViews)
        val tvComments = view.findViewById<TextView>(R.id.txtComment)
        val ivFavorites = view.findViewById<ImageView>(R.id.ivFavorites)
        val ivVideo = view.findViewById<ImageView>(R.id.ivVideo)
        val ivImage = view.findViewById<ImageView>(R.id.ivImage)
        val imgPreview = view.findViewById<ImageView>(R.id.imgPreview)
        val frmPreview = view.findViewById<RelativeLayout>(R.id.frmPreview)
        val progress = view.findViewById<ProgressBar>(R.id.progress)
        val ivLink = view.findViewById<ImageView>(R.id.ivLink)
        val ivShare = view.findViewById<ImageView>(R.id.ivShare)
        val cardItem = view.findViewById<CardView>(R.id.cardItem)

        val item = getItem(position)

        // With a null context no colours are set and the layout's own colours remain; night mode
        // turns accent, content and secondary text white and the card background content_text.
        context?.let { c ->
            @ColorRes val accentColor = if (isNight()) R.color.white else R.color.accent
            tvName?.setTextColor(ContextCompat.getColor(c, accentColor))
            tvDate?.setTextColor(ContextCompat.getColor(c, accentColor))

            @ColorRes val contentColor = if (isNight()) R.color.white else R.color.content_text
            tvContent?.setTextColor(ContextCompat.getColor(c, contentColor))

            @ColorRes val secondaryColor = if (isNight()) R.color.white else R.color.secondary_text
            tvViews?.setTextColor(ContextCompat.getColor(c, secondaryColor))
            tvComments?.setTextColor(ContextCompat.getColor(c, secondaryColor))

            @ColorRes val bgColor = if (isNight()) R.color.content_text else R.color.white
            cardItem?.setBackgroundColor(ContextCompat.getColor(c, bgColor))
        }

        // Counts how many of the type, status, cause and result rows end up visible; the total
        // sets the content line limit below.
        var fields = 0
        tvType?.apply {
            // The outer map is keyed by each TextView's tag and the inner map by the event's field
            // id. If the tag is missing or is not a key, the lookup yields null and the row is
            // hidden.
            text = mapFields[tag]?.get(item.type)?.name
            if (!text.isNullOrEmpty()) {
                visibility = View.VISIBLE
                fields++
            } else {
                visibility = View.GONE
            }
        }
        // Kept in a variable because the result row's visibility also depends on this status id.
        val statusItem = mapFields[tvStatus?.tag]?.get(item.status)
        tvStatus?.apply {
            text = statusItem?.name
            if (!text.isNullOrEmpty()) {
                visibility = View.VISIBLE
                fields++
            } else {
                visibility = View.GONE
            }
        }
        tvCause?.apply {
            text = mapFields[tag]?.get(item.cause)?.name
            if (!text.isNullOrEmpty()) {
                visibility = View.VISIBLE
                fields++
            } else {
                visibility = View.GONE
            }
        }
        // The result is only shown for finished events
        val showResults = !mapFields[tvResult?.tag]?.get(item.result)?.name.isNullOrEmpty()
                && statusItem?.id == Setting.Param.EVENT_STATUS_END
        // The text is assigned even when the row stays hidden. For example, an event with a result
        // label but a status other than EVENT_STATUS_END keeps this row GONE and does not add to
        // fields.
        tvResult?.apply {
            text = mapFields[tag]?.get(item.result)?.name
            if (showResults) {
                visibility = View.VISIBLE
                fields++
            } else {
                visibility = View.GONE
            }
        }
        // For example, type, status, cause and result all shown gives fields = 4, so content is
        // limited to 3 lines; with three rows or fewer it gets 4.
        tvContent?.maxLines = if (fields >= 4) 3 else 4
        // Both formatters use the default locale, so the month name in the date follows the device
        // language.
        tvTime?.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(item.dateCorrect)
        tvDate?.text = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(item.dateCorrect)
        tvContent?.text = item.getContent(setting.getCode())

        val images = item.images
        val videos = item.videos

        // Only the first video is handed to the listener, while the image icon passes the whole
        // list.
        ivVideo?.let { v ->
            v.visibility = if (videos.isNotEmpty()) View.VISIBLE else View.GONE
            if (videos.isNotEmpty()) v.setOnClickListener { listener?.onVideoItemClick(videos[0]) }
        }
        ivImage?.let { v ->
            v.visibility = if (images.isNotEmpty()) View.VISIBLE else View.GONE
            if (images.isNotEmpty()) v.setOnClickListener { listener?.onImageItemClick(images) }
        }

        // Preview source: the first image; otherwise the first video's own image, or for a YouTube
        // video a URL built from PATH_YOUTUBE_IMAGE, the video link and getEndYouTubePath(0);
        // otherwise null, which hides the preview frame below.
        val image = when {
            images.isNotEmpty() -> images[0]
            videos.isNotEmpty() -> {
                if (videos[0].type != Video.TYPE_YOUTUBE) videos[0].image
                else "${PostsFastAdapter.PATH_YOUTUBE_IMAGE}${videos[0].link}${PostsFastAdapter.getEndYouTubePath(0)}"
            }
            else -> null
        }

        if (image != null) {
            imgPreview?.loadImage(image, progressBar = progress,
                placeholder = R.drawable.bg_trans, layout = frmPreview)
        }

        tvViews?.text = item.countView.toString()
        tvComments?.text = item.count.toString()
        tvComments?.setOnClickListener { listener?.onMessagesItemClick(position) }
        tvComments?.visibility = View.GONE

        frmPreview?.visibility = if (image != null) View.VISIBLE else View.GONE

        // Card, time, date, content and preview taps all open the item screen for this position.
        cardItem?.setOnClickListener { listener?.openItemScreen(position) }
        tvTime?.setOnClickListener { listener?.openItemScreen(position) }
        tvDate?.setOnClickListener { listener?.openItemScreen(position) }
        tvContent?.setOnClickListener { listener?.openItemScreen(position) }
        imgPreview?.setOnClickListener { listener?.openItemScreen(position) }

        // The favourite icon is hidden when isNoAuth is set; otherwise its star reflects whether
        // the event id is among the stored favourite ids.
        val favorites = isFavorites(item.id)
        ivFavorites?.visibility = if (setting.isNoAuth) View.GONE else View.VISIBLE
        ivFavorites?.setImageResource(if (favorites) R.drawable.bg_star_selector else R.drawable.bg_star_dis_selector)
        ivFavorites?.let { v ->
            v.setOnClickListener {
                // Read again on each tap: the listener toggles the stored favourites.
                val favorite = !isFavorites(item.id)
                listener?.onAddFavoriteItemClick(position, favorite)
                // The icon is updated from the value computed before the listener call, not
                // re-read from the setting afterwards.
                v.setImageResource(if (favorite) R.drawable.bg_star_selector else R.drawable.bg_star_dis_selector)
            }
        }

        // TextView.getUrls returns the URLSpans in the text set from getContent; only the first
        // link is passed on, titled with the event name.
        val links = tvContent?.urls
        ivLink?.let { v ->
            v.visibility = if (!links.isNullOrEmpty()) View.VISIBLE else View.GONE
            if (!links.isNullOrEmpty()) v.setOnClickListener { listener?.onLinkItemClick(links[0].url, item.name) }
        }

        ivShare?.setOnClickListener { listener?.onShareItemClick(position) }

        // Records the page under its position, replacing any view stored earlier for that
        // position.
        views.put(position, view)
        container.addView(view)
        return view
    }

    /**
     * Uses identity, since instantiateItem returns the page view itself as the key object.
     */
    override fun isViewFromObject(view: View, any: Any) = view === any as LinearLayout

    /**
     * Replaces the whole label table; pages already built keep their texts and visibility until
     * they are instantiated again.
     */
    fun setFields(mapFields: Map<String, HashMap<Long, FieldItem>>) {
        this.mapFields = mapFields
    }

    /**
     * Most callbacks receive the page position rather than the event, so the host can look the
     * event up with getItem.
     */
    interface PageListener {

        fun onVideoItemClick(it: Video)

        fun onImageItemClick(images: List<String>)

        fun onMessagesItemClick(position: Int)

        fun openItemScreen(position: Int)

        fun onLinkItemClick(link: String, title: String?)

        fun onAddFavoriteItemClick(position: Int, favorite: Boolean)

        fun onShareItemClick(position: Int)

    }

}
