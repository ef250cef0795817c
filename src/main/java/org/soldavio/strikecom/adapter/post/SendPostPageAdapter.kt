/*
 * Builds one ViewPager page per event from the item_old_post layout. instantiateItem sets the card
 * colour for day or night, writes the localized title and content, picks a preview image the same
 * way the short-post list does, adds the page to the container and returns it as the page key.
 * destroyItem detaches that view and clears its image. Pages are also kept in a SparseArray by
 * position.
 */
package org.soldavio.strikecom.adapter.post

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
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.net.response.post.Video
import org.soldavio.strikecom.util.Setting
import org.soldavio.strikecom.util.isNight
import org.soldavio.strikecom.util.loadImage

class SendPostPageAdapter(context: Context?, private var tabs: List<Event>) :
    PagerAdapter() {

    /**
     * Resolved lazily from the app's Kodein container on first use.
     */
    private val setting: Setting by App.kodein.instance()

    /**
     * Holds the page view per position; a later instantiation at the same position replaces the
     * entry.
     */
    private var views = SparseArray<View>()

    /**
     * Fetched once at construction, so a non-null context is needed for this cast to succeed.
     */
    private val mLayoutInflater: LayoutInflater =
        context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return tabs.size
    }

    /**
     * The key object is the page view itself, so the layout root must be a LinearLayout or this
     * cast throws.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object` as LinearLayout
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inflated without attaching; the view is added to the container explicitly below.
        val itemView = mLayoutInflater.inflate(R.layout.item_old_post, container, false)
        val txtTitle = itemView.findViewById<TextView>(R.id.txtTitle)
        val txtContent = itemView.findViewById<TextView>(R.id.txtShort)
        val imgMain = itemView.findViewById<ImageView>(R.id.imgStrikeMain)
        val rlImage = itemView.findViewById<RelativeLayout>(R.id.rlImagePost)
        val pbMain = itemView.findViewById<ProgressBar>(R.id.pbMain)
        val cvMain = itemView.findViewById<CardView>(R.id.cvItem)

        val item = getItem(position)

        // Night mode uses the content_text colour for the card, day mode uses white.
        var firstColor: Int = ContextCompat.getColor(itemView.context, if (isNight()) R.color.content_text else R.color.white)
        cvMain?.setBackgroundColor(firstColor)

        txtTitle?.text = item.getTitle(setting.getCode())
        txtContent?.text = item.getContent(setting.getCode())
        val images = item.images
        val videos = item.videos
        // INVISIBLE rather than GONE, so the image area keeps its space on the page.
        if(images.isEmpty() && videos.isEmpty()){
            rlImage?.visibility = View.INVISIBLE
        }
        else{
            // First image, otherwise the preview of the first video (type 1 is a YouTube link)
            val image = when {
                images.isNotEmpty() -> images[0]
                videos.isNotEmpty() -> {
                    val video = videos[0]
                    if(video.type == Video.TYPE_YOUTUBE) "${PostsFastAdapter.PATH_YOUTUBE_IMAGE}${video.link}${PostsFastAdapter.getEndYouTubePath(0)}" else video.image
                }
                else -> null
            }
            // An empty URL also hides the block, though it is still passed to loadImage below.
            rlImage?.visibility = if(image.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE

            if(image != null)
                imgMain?.loadImage(
                    url = image,
                    progressBar = pbMain,
                    placeholder = R.drawable.bg_trans,
                    layout = rlImage
                )
        }

        // The returned view is the key that isViewFromObject and destroyItem receive later.
        views.put(position, itemView)
        container.addView(itemView)
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val view = `object` as LinearLayout
        container.removeView(view)
        val imgMain = view.findViewById<ImageView>(R.id.imgStrikeMain)
        // Dropping the drawable lets the detached page stop referencing its loaded image.
        imgMain?.setImageDrawable(null)
    }

    /**
     * No bounds check: a position outside tabs throws IndexOutOfBoundsException.
     */
    fun getItem(position: Int): Event {
        return tabs[position]
    }
}
