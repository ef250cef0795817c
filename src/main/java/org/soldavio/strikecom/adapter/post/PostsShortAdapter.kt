/*
 * Binds a list of events into short post cards for a RecyclerView, with one view holder per
 * inflated card. Each bind writes the localized title and content, formats the start and end
 * dates, and picks one preview image: the first image, or else a preview of the first video. Taps
 * on the name, content, image or root card go to the listener's onItemClick, and the add control
 * goes to onAdd. The listener and the language setting come from BaseSupportAdapter.
 */
package org.soldavio.strikecom.adapter.post

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import java.text.SimpleDateFormat
import java.util.Locale
import org.soldavio.strikecom.R
import org.soldavio.strikecom.adapter.base.BaseSupportAdapter
import org.soldavio.strikecom.adapter.base.OnItemClickListener
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.net.response.post.Video
import org.soldavio.strikecom.util.loadImage

class PostsShortAdapter(
    private val context: Context,
    data: MutableList<Event>,
    onItemClickListener: PostShortListener
) : BaseSupportAdapter<Event>(data, onItemClickListener) {

    private fun getImages(position: Int): List<String> {
        val item = getItem(position)
        return item.images
    }

    private fun getVideos(position: Int): List<Video> {
        val item = getItem(position)
        return item.videos
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder{
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_short_post, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(vwh: RecyclerView.ViewHolder, position: Int) {
        // A safe cast: if the holder is of another type, every view update below is skipped by the
        // ?. calls, but the item is still fetched.
        val viewHolder = (vwh as? ViewHolder)

        val item = getItem(position)
        viewHolder?.txtName?.text = item.getTitle(setting.getCode())
        viewHolder?.txtContent?.text = item.getContent(setting.getCode())
        // The constructor only accepts a PostShortListener, and this cast relies on that.
        viewHolder?.txtAdd?.setOnClickListener {
            (listener as PostShortListener).onAdd(position)
        }

        // Four separate views forward to the same onItemClick, using the position passed to this
        // bind.
        viewHolder?.txtName?.setOnClickListener {
            listener.onItemClick(position)
        }
        viewHolder?.txtContent?.setOnClickListener {
            listener.onItemClick(position)
        }
        viewHolder?.imgMain?.setOnClickListener {
            listener.onItemClick(position)
        }
        viewHolder?.rlMain?.setOnClickListener {
            listener.onItemClick(position)
        }

        // Visibility depends only on whether the conflict has each date, while the text is
        // formatted from item.start and item.end. With a start date but no end date, "from" shows
        // and "to" is INVISIBLE but keeps its space.
        val dateFrom = item.conflict?.dateStart != null
        val dateTo = item.conflict?.dateEnd != null

        // The date text is formatted even when the label will be hidden.
        viewHolder?.btnDateFrom?.text = context.getString(R.string.maps_from, SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(item.start))
        viewHolder?.btnDateTo?.text = context.getString(R.string.maps_to, SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(item.end))
        viewHolder?.btnDateFrom?.visibility = if(dateFrom) View.VISIBLE else View.INVISIBLE
        viewHolder?.btnDateTo?.visibility = if(dateTo) View.VISIBLE else View.INVISIBLE

        val images = getImages(position)
        val videos = getVideos(position)
        // Holders are recycled, so the else branch has to set the image block back to VISIBLE
        // after a card with no media hid it.
        if(images.isEmpty() && videos.isEmpty()){
            viewHolder?.rlImage?.visibility = View.GONE
            return
        }
        else{
            // First image, otherwise the preview of the first video (type 1 is a YouTube link)
            val image = when {
                images.isNotEmpty() -> images[0]
                videos.isNotEmpty() -> {
                    val video = videos[0]
                    // A YouTube preview URL is built from PATH_YOUTUBE_IMAGE, the link and
                    // getEndYouTubePath(0); any other video uses its own image field.
                    if(video.type == Video.TYPE_YOUTUBE) "${PostsFastAdapter.PATH_YOUTUBE_IMAGE}${video.link}${PostsFastAdapter.getEndYouTubePath(0)}" else video.image
                }
                else -> null
            }
            // GONE when no URL comes out, for example a non-YouTube first video whose image is
            // null.
            viewHolder?.rlImage?.visibility = if(image == null) View.GONE else View.VISIBLE

            if(image != null && viewHolder != null)
                viewHolder.imgMain?.loadImage(
                    url = image,
                    progressBar = viewHolder.pbMain,
                    placeholder = R.drawable.bg_trans,
                    layout = viewHolder.rlImage
                )
        }
    }

    /**
     * Looks up each view once per inflated card; every field is nullable, so an id missing from
     * the layout leaves a null that binding skips.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rlMain: RelativeLayout? = itemView.findViewById<RelativeLayout>(R.id.rlMain)
        val rlImage: RelativeLayout? = itemView.findViewById<RelativeLayout>(R.id.rlImage)
        val txtAdd: TextView? = itemView.findViewById<TextView>(R.id.txtAdd)
        val btnDateTo: TextView? = itemView.findViewById<TextView>(R.id.btnDateTo)
        val btnDateFrom: TextView? = itemView.findViewById<TextView>(R.id.btnDateFrom)
        val txtName: TextView? = itemView.findViewById<TextView>(R.id.txtStrikeName)
        val txtContent: TextView? = itemView.findViewById<TextView>(R.id.txtStrikeContent)
        val imgMain: ImageView? = itemView.findViewById<RoundedImageView>(R.id.imgStrikeMain)
        val pbMain: ProgressBar? = itemView.findViewById<ProgressBar>(R.id.pbMain)
    }

    /**
     * Adds onAdd for the add control on top of the base click callback.
     */
    interface PostShortListener : OnItemClickListener {
        fun onAdd(position: Int)
    }
}
