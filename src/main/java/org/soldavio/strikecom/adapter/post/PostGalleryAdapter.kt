/*
 * Binds a gallery of images and videos for a post into a RecyclerView, optionally preceded by a
 * static map tile of the post's event location. Whenever an event is present, every adapter
 * position is one higher than its data index, so the binding code, the remove action and the retry
 * check all subtract that offset. Binding branches three ways: plain items open a viewer or play a
 * video, edit items with a picture offer remove and replace actions, and empty edit items offer
 * add actions. Failed network loads retry every five seconds until the row is recycled or the item
 * is removed.
 */
package org.soldavio.strikecom.adapter.post

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.io.File
import java.util.Locale
import org.soldavio.strikecom.R
import org.soldavio.strikecom.adapter.base.BaseSupportAdapter
import org.soldavio.strikecom.adapter.base.OnItemClickListener
import org.soldavio.strikecom.adapter.models.GalleryItem
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.net.response.post.Video
import org.soldavio.strikecom.util.DialogUtil
import org.soldavio.strikecom.util.FailImageListener
import org.soldavio.strikecom.util.Setting
import org.soldavio.strikecom.util.isNight
import org.soldavio.strikecom.util.loadImage

class PostGalleryAdapter : BaseSupportAdapter<GalleryItem> {
    val context: Context
    /**
     * When true, play icons are hidden and the add-video button is collapsed; the first
     * constructor always leaves it false.
     */
    private val onlyImage: Boolean
    /**
     * A non-null event adds one extra row at position 0 and shifts every data item down by one.
     */
    private val event: Event?

    constructor(
        context: Context,
        data: MutableList<GalleryItem>,
        event: Event?,
        listener: GalleryListener
    ) : super(data, listener) {
        this.context = context
        onlyImage = false
        this.event = event
    }

    constructor(
        context: Context,
        onlyImage: Boolean,
        event: Event?,
        data: MutableList<GalleryItem>,
        listener: GalleryListener
    ) : super(data, listener) {
        this.context = context
        this.onlyImage = onlyImage
        this.event = event
    }

    /**
     * Selects "ru_RU" only when the setting code equals Setting.Default.RU, otherwise "en_US";
     * used as the lang parameter of the map image URL.
     */
    private val mapLang: String
        get() = if (setting.getCode() == Setting.Default.RU) "ru_RU" else "en_US"

    /**
     * All click callbacks receive the adapter position, which includes the map row, not the data
     * index; mode is the id of the tapped view.
     */
    interface GalleryListener : OnItemClickListener {
        fun onPlayVideo(link: Video?)
        fun openFullMap(event: Event?)
        fun onUpdateImageForVideo(position: Int, mode: Int)
        fun onAddVideoOrImage(position: Int, mode: Int)
    }

    /**
     * Holder may be null when the bound holder is not a ViewHolder, so every view access is
     * null-safe.
     */
    private fun loadImage(holder: ViewHolder?, item: GalleryItem) {
        // Resetting to the placeholder first stops a recycled row from briefly showing the image
        // of the item it held before.
        holder?.imgMain?.setImageResource(if (isNight()) R.drawable.bg_ph_image_night else R.drawable.bg_ph_image)
        // Items without a correctLink stop here and keep the placeholder.
        val link = item.correctLink ?: return
        // Anything that is not a web URL is treated as a local file
        if (!Patterns.WEB_URL.matcher(link.lowercase(Locale.getDefault())).matches()) {
            holder?.imgMain?.loadImage(file = File(link), progressBar = holder.pbMain)
            return
        }
        holder?.pbMain?.visibility = View.VISIBLE
        holder?.imgMain?.loadImage(link, progressBar = holder.pbMain, listener =  object: FailImageListener {
            override fun onFail() {
                // A failure keeps the spinner and retries the load while the item is still in data;
                // a removed item shows the close icon.
                if (!data.contains(item)) {
                    holder?.pbMain?.visibility = View.GONE
                    holder?.imgMain?.setImageResource(R.drawable.ic_close)
                } else {
                    // Retry loading after a delay
                    holder?.pbMain?.visibility = View.VISIBLE
                    // The no-argument Handler binds to the calling thread's looper, which during
                    // binding is the main thread.
                    val handler = Handler()
                    val r =
                        Runnable {
                            if (holder != null && holder.itemView.isAttachedToWindow &&
                                data.getOrNull(holder.bindingAdapterPosition - if (event != null) 1 else 0) == item) loadImage(holder, item)
                        }
                    // The retry reruns the whole method after 5000 ms, so the placeholder is set
                    // again before the next attempt; it is dropped once the row is off the screen
                    // or shows another item.
                    handler.postDelayed(r, 5000)
                }
            }
        }
        )
    }

    /**
     * Collects image sources in data order, skipping videos and entries with a null or empty link;
     * an entry whose correctLink is null contributes an empty string.
     */
    val images: List<String>
        get() {
            val list = ArrayList<String>()
            for (v in data) {
                if (v.link.isNullOrEmpty()) continue
                if (v.isVideo) continue
                list.add(v.correctLink ?: "")
            }
            return list
        }

    override fun getItemCount(): Int {
        // Example: three data items plus an event give four rows.
        return super.getItemCount() + if (event != null) 1 else 0
    }

    /**
     * Collects the attached Video of each video entry that has a non-empty link and non-null data.
     */
    val videos: List<Video>
        get() {
            val vs = ArrayList<Video>()
            for (v in data) {
                if (v.link.isNullOrEmpty()) continue
                if (!v.isVideo) continue
                if (v.data == null) continue
                vs.add(v.data!!)
            }
            return vs
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each branch below sets visibility and listeners explicitly, because views are recycled
        // and would otherwise keep the state of a previously bound row.
        val holder = holder as? ViewHolder
        val bgColor =
            ContextCompat.getColor(context, if (isNight()) R.color.content_text else R.color.white)
        holder?.cvMain?.setBackgroundColor(bgColor)
        // With an event, the first item is a map preview of its location
        if (position == 0 && event != null) {
            holder?.itemView?.setOnClickListener { v: View? ->
                (listener as GalleryListener).openFullMap(
                    event
                )
            }
            holder?.imgClose?.visibility = View.GONE
            holder?.pbMain?.visibility = View.GONE
            holder?.llAdd?.visibility = View.GONE
            // Builds a static map URL centred on the event at zoom 12 with a marker at the same
            // coordinates.
            holder?.imgMain?.loadImage("https://static-maps.yandex.ru/1.x/?" +
                    "ll=" + event.lng + "," + event.lat + "&" +
                    "pt=" + event.lng + "," + event.lat + ",pm2rdl&" +
                    "z=12&" +
                    "l=map&" +
                    "size=500,450&" +
                    "lang=" + mapLang, progressBar = holder.pbMain)
            return
        }
        // Example: with an event, adapter position 3 reads data index 2.
        val item = getItem(position - if (event != null) 1 else 0)
        // INVISIBLE rather than GONE keeps the play icon's space in the layout.
        holder?.imgPlay?.visibility = if (item.isVideo && !onlyImage) View.VISIBLE else View.INVISIBLE
        holder?.imgAddVideo?.visibility = if (!onlyImage) View.VISIBLE else View.GONE
        loadImage(holder, item)
        if (item.isEdit) {
            holder?.llAdd?.visibility = View.VISIBLE
            // An edit item counts as empty only when both its own link and its video's link are
            // missing; such rows show add buttons instead of an image.
            if ((item.correctLink.isNullOrEmpty() && item.data?.link.isNullOrEmpty())) {
                holder?.imgMain?.setImageResource(if (isNight()) R.drawable.bg_ph_image_night else R.drawable.bg_ph_image)
                holder?.imgClose?.visibility = View.GONE
                holder?.pbMain?.visibility = View.GONE
                holder?.imgAddImage?.setOnClickListener { v: View? ->
                    (listener as GalleryListener).onAddVideoOrImage(
                        position,
                        R.id.imgAddImage
                    )
                }
                holder?.imgAddVideo?.visibility = View.VISIBLE
                holder?.imgAddVideo?.setOnClickListener { v: View? ->
                    (listener as GalleryListener).onAddVideoOrImage(
                        position,
                        R.id.imgAddVideo
                    )
                }
                holder?.imgAddCamera?.setOnClickListener { v: View? ->
                    (listener as GalleryListener).onAddVideoOrImage(
                        position,
                        R.id.imgAddCamera
                    )
                }
                return
            }
            holder?.imgClose?.visibility = View.VISIBLE
            // The position captured here is valid only until data changes; notifyDataSetChanged
            // rebinds every row so each listener captures its new position.
            holder?.imgClose?.setOnClickListener { v: View? ->
                DialogUtil.showRemoveDialog(
                    context,
                    { dialog: DialogInterface?, which: Int ->
                        data.removeAt(position - if (event != null) 1 else 0)
                        notifyDataSetChanged()
                    })
            }
            // Filled edit items cannot switch to video here; image and camera buttons replace the
            // picture through onUpdateImageForVideo.
            holder?.imgAddVideo?.visibility = View.GONE
            holder?.imgAddImage?.setOnClickListener { v: View? ->
                (listener as GalleryListener).onUpdateImageForVideo(
                    position,
                    R.id.imgAddImage
                )
            }
            holder?.imgAddCamera?.setOnClickListener { v: View? ->
                (listener as GalleryListener).onUpdateImageForVideo(
                    position,
                    R.id.imgAddCamera
                )
            }
            return
        }
        holder?.imgClose?.visibility = View.GONE
        holder?.llAdd?.visibility = View.GONE
        // Video items go to onPlayVideo with their Video data; all others report the adapter
        // position through onItemClick.
        holder?.imgMain?.setOnClickListener { v: View? ->
            if (item.isVideo) {
                (listener as GalleryListener).onPlayVideo(item.data)
                return@setOnClickListener
            }
            listener.onItemClick(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_gallery, parent, false)
        return ViewHolder(v)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        // Empties Glide's in-memory cache each time any row leaves the window, so rows scrolled
        // back in reload from disk or network.
        Glide.get(context.applicationContext).clearMemory()
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * Fields are nullable because findViewById returns null when the inflated layout lacks an id.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgMain: ImageView? = itemView.findViewById<ImageView>(R.id.imgMain)
        val imgPlay: ImageView? = itemView.findViewById<ImageView>(R.id.imgPlay)
        val imgClose: ImageView? = itemView.findViewById<ImageView>(R.id.imgClose)
        val cvMain: CardView? = itemView.findViewById<CardView>(R.id.cvMain)
        val llAdd: LinearLayout? = itemView.findViewById<LinearLayout>(R.id.llAdd)
        val imgAddImage: ImageView? = itemView.findViewById<ImageView>(R.id.imgAddImage)
        val imgAddVideo: ImageView? = itemView.findViewById<ImageView>(R.id.imgAddVideo)
        val imgAddCamera: ImageView? = itemView.findViewById<ImageView>(R.id.imgAddCamera)
        val pbMain: ProgressBar? = itemView.findViewById<ProgressBar>(R.id.pbMain)

    }
}
