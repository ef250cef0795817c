/*
 * Shows a list of EventItem records as post cards in a RecyclerView and sends taps on each card
 * back to an ItemsListener. onCreateViewHolder inflates item_post into a PostHolder, whose init
 * sets the theme colours and the position-based click handlers once. onBindViewHolder then takes
 * the item at that position and calls bind with the selection state the base adapter keeps under
 * the item's Long id. Tags, text, image, favourite star and icon visibility are rewritten on every
 * bind, while colours and most click handlers stay fixed for the holder's lifetime.
 */
package org.soldavio.strikecom.adapter.post

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView

import org.soldavio.strikecom.R
import org.soldavio.strikecom.adapter.base.BaseMapAdapter
import org.soldavio.strikecom.net.response.post.EventItem
import org.soldavio.strikecom.util.isNight
import org.soldavio.strikecom.util.loadImage

class PostsFastAdapter(data: MutableList<EventItem>, onItemClickListener: ItemsListener) :
    BaseMapAdapter<EventItem, Long>(
        data,
        onItemClickListener
    ) {

    companion object {
        const val PATH_YOUTUBE_IMAGE = "https://img.youtube.com/vi/"
        const val TAG_DATE_FORMAT = "dd MMM yyyy"
        const val TAG_TIME_FORMAT = "kk:mm"
        const val TAG_TITLE_DATE_FORMAT = "E, dd MMM yyyy"

        /**
         * Returns a numbered JPEG suffix, for example pos 3 gives "/3.jpg". No range check is
         * made, so pos -1 gives "/-1.jpg".
         */
        fun getEndYouTubePath(pos: Int): String {
            return "/$pos.jpg"
        }
    }

    /**
     * Holds one post card and forwards its taps to the listener as adapter positions rather than
     * items.
     */
    class PostHolder(itemView: View, private val listener: ItemsListener) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Colours come from isNight() only once, when the holder is created, and bind never resets
         * them, so holders that already exist keep their colours until the adapter creates new
         * ones.
         */
        init {
            itemView.findViewById<TextView>(R.id.txtTitleDate)?.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (isNight()) R.color.white else R.color.accent
                )
            )
            itemView.findViewById<TextView>(R.id.txtDate)?.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (isNight()) R.color.white else R.color.accent
                )
            )
            itemView.findViewById<TextView>(R.id.txtContent)?.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (isNight()) R.color.white else R.color.content_text
                )
            )
            itemView.findViewById<TextView>(R.id.txtViews)?.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (isNight()) R.color.white else R.color.secondary_text
                )
            )
            itemView.findViewById<CardView>(R.id.cvMain)?.setBackgroundColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (isNight()) R.color.content_text else R.color.white
                )
            )

            // The card, time, date, content and main image all report the same plain item click.
            // The position is read when the tap happens, so it follows moves in the list, but it
            // is RecyclerView.NO_POSITION (-1) once the holder has no adapter position, and
            // listener methods receive that value as it is.
            itemView.setOnClickListener { listener.onItemClick(absoluteAdapterPosition) }
            itemView.findViewById<TextView>(R.id.txtTime)?.setOnClickListener {
                listener.onItemClick(
                    absoluteAdapterPosition
                )
            }
            itemView.findViewById<TextView>(R.id.txtDate)?.setOnClickListener {
                listener.onItemClick(
                    absoluteAdapterPosition
                )
            }
            itemView.findViewById<TextView>(R.id.txtContent)?.setOnClickListener {
                listener.onItemClick(
                    absoluteAdapterPosition
                )
            }
            itemView.findViewById<RoundedImageView>(R.id.imgMain)?.setOnClickListener {
                listener.onItemClick(
                    absoluteAdapterPosition
                )
            }

            // The share, video and image icons each go to their own callback instead of the plain
            // item click.
            itemView.findViewById<ImageView>(R.id.imgShare)?.setOnClickListener {
                listener.onShareItemClick(
                    absoluteAdapterPosition
                )
            }
            itemView.findViewById<ImageView>(R.id.imgVideo)?.setOnClickListener {
                listener.onVideoItemClick(
                    absoluteAdapterPosition
                )
            }
            itemView.findViewById<ImageView>(R.id.imgImage)?.setOnClickListener {
                listener.onImageItemClick(
                    absoluteAdapterPosition
                )
            }
        }

        /**
         * Every view is written on each call, including GONE states, because a recycled holder
         * would otherwise keep the previous item's values.
         */
        fun bind(item: EventItem, isSelected: Boolean) {
            // Each tag view is hidden when its tag is null, empty or only whitespace. For example,
            // a statusTag of " " hides txtTagStatus.
            itemView.findViewById<TextView>(R.id.txtTagNews)?.text = item.newsTag
            itemView.findViewById<TextView>(R.id.txtTagNews)?.visibility =
                if (!item.newsTag.isNullOrBlank()) View.VISIBLE else View.GONE
            itemView.findViewById<TextView>(R.id.txtTagType)?.text = item.typeTag
            itemView.findViewById<TextView>(R.id.txtTagType)?.visibility =
                if (!item.typeTag.isNullOrBlank()) View.VISIBLE else View.GONE
            itemView.findViewById<TextView>(R.id.txtTagCause)?.text = item.causeTag
            itemView.findViewById<TextView>(R.id.txtTagCause)?.visibility =
                if (!item.causeTag.isNullOrBlank()) View.VISIBLE else View.GONE
            itemView.findViewById<TextView>(R.id.txtTagStatus)?.text = item.statusTag
            itemView.findViewById<TextView>(R.id.txtTagStatus)?.visibility =
                if (!item.statusTag.isNullOrBlank()) View.VISIBLE else View.GONE
            itemView.findViewById<TextView>(R.id.txtTagResult)?.text = item.resultTag
            itemView.findViewById<TextView>(R.id.txtTagResult)?.visibility =
                if (!item.resultTag.isNullOrBlank()) View.VISIBLE else View.GONE

            itemView.findViewById<TextView>(R.id.txtContent)?.text = item.content
            itemView.findViewById<TextView>(R.id.txtViews)?.text = item.views.toString()
            itemView.findViewById<TextView>(R.id.txtDate)?.text = item.date
            itemView.findViewById<TextView>(R.id.txtTitleDate)?.text = item.dateTitle
            itemView.findViewById<TextView>(R.id.txtTitleDate)?.visibility =
                if (item.showTitle) View.VISIBLE else View.GONE

            // The image container is hidden when image is null, but loadImage is still called with
            // that null value.
            itemView.findViewById<RelativeLayout>(R.id.rlImage)?.visibility =
                if (item.image != null) View.VISIBLE else View.GONE
            itemView.findViewById<RoundedImageView>(R.id.imgMain)?.loadImage(
                item.image,
                placeholder = R.drawable.bg_trans,
                progressBar = itemView.findViewById<ProgressBar>(R.id.pbMain),
                layout = itemView.findViewById<RelativeLayout>(R.id.rlImage)
            )

            // The star shows only for items with isFavorite, and isSelected picks the filled or
            // the empty drawable.
            itemView.findViewById<ImageView>(R.id.imgFavorite)?.visibility =
                if (item.isFavorite) View.VISIBLE else View.GONE
            itemView.findViewById<ImageView>(R.id.imgFavorite)?.setImageResource(
                if (isSelected) R.drawable.bg_star_selector else R.drawable.bg_star_dis_selector
            )
            // The listener captures this bind's isSelected and asks for the opposite state, so a
            // tap on a selected star calls onAddFavoriteItemClick(pos, false). The star changes
            // only after the adapter rebinds the item. When isFavorite is false, any earlier
            // listener stays attached, but the star is GONE.
            if (item.isFavorite) {
                itemView.findViewById<ImageView>(R.id.imgFavorite)?.setOnClickListener {
                    listener.onAddFavoriteItemClick(
                        absoluteAdapterPosition,
                        !isSelected
                    )
                }
            }

            // The edit icon shows only for items that are not yet published.
            itemView.findViewById<ImageView>(R.id.imgEdit)?.visibility =
                if (!item.isPublished) View.VISIBLE else View.GONE
            // A tap does nothing when link is null. Otherwise it passes the link together with
            // item.name.
            itemView.findViewById<ImageView>(R.id.imgLink)?.setOnClickListener {
                item.link?.let {
                    listener.onLinkItemClick(it, item.name)
                }
            }

            itemView.findViewById<ImageView>(R.id.imgVideo)?.visibility =
                if (item.videos) View.VISIBLE else View.GONE
            itemView.findViewById<ImageView>(R.id.imgImage)?.visibility =
                if (item.images) View.VISIBLE else View.GONE
        }
    }

    /**
     * A holder that is not a PostHolder is skipped without error by the safe cast.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        (holder as? PostHolder)?.bind(item, isSelected(item.id))
    }

    /**
     * Casts the base adapter's listener to ItemsListener, so a listener of another type throws
     * ClassCastException when the first holder is created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        PostHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_post, parent, false),
            listener as ItemsListener
        )
}
