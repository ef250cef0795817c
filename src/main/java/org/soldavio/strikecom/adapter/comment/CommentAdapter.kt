/*
 * Displays a list of Comment items in a RecyclerView as chat-style rows, and each item's type
 * field doubles as the layout resource that onCreateViewHolder inflates. onBindViewHolder sets the
 * row margins and fills in a day header, the time, the content, the avatar, up to four complaint
 * counters and up to four image thumbnails. It also wires every button to a MessageListener
 * callback. A per-row action menu keeps its open state in its view tag, and showHideMenu toggles
 * it while showHideBase re-anchors the date block through an animated ConstraintSet change. The
 * mode flag controls how complained items are shown, and isAdmin controls what the more button
 * does.
 */
package org.soldavio.strikecom.adapter.comment

import android.content.Context
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import com.makeramen.roundedimageview.RoundedImageView
import java.text.SimpleDateFormat
import java.util.Locale
import org.soldavio.strikecom.R
import org.soldavio.strikecom.adapter.base.BaseSupportAdapter
import org.soldavio.strikecom.adapter.base.OnItemClickListener
import org.soldavio.strikecom.net.response.comment.Comment
import org.soldavio.strikecom.util.loadImage

/**
 * The listener is passed as a MessageListener because every action handler casts the base listener
 * back to that type. When mode is false, items whose isComplain() is true show placeholder text
 * and no images.
 */
class CommentAdapter(private val context: Context, private val mode: Boolean, data: MutableList<Comment>,
                     private val isAdmin: Boolean, onItemClickListener: MessageListener) : BaseSupportAdapter<Comment>(data, onItemClickListener) {
    /**
     * Used as the bottom margin of the last row only.
     */
    private var marginTopMin: Int = context.resources.getDimensionPixelOffset(R.dimen.root_padding_small)
    /**
     * Used as the top margin of the first row only.
     */
    private var marginTopFirst: Int = context.resources.getDimensionPixelOffset(R.dimen.strike_item_root_margin)

    /**
     * Every view is nullable, so a layout that lacks an id leaves its field null, and all uses go
     * through safe calls.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val rlMain: ConstraintLayout? = v.findViewById(R.id.rlMain)

        val txtName: TextView? = v.findViewById(R.id.txtMessageName)
        val txtDate: TextView? = v.findViewById(R.id.txtMessageDate)
        val txtTitleDate: TextView? = v.findViewById(R.id.txtTitleDate)
        val txtContent: TextView? = v.findViewById(R.id.txtMessageContent)
        val imgMain: ImageView? = v.findViewById<RoundedImageView>(R.id.imgMessageMain)
        val pbMain: ProgressBar? = v.findViewById(R.id.pbMain)
        val llImages: HorizontalScrollView? = v.findViewById(R.id.llImages)
        val imgFirst: ImageView? = v.findViewById<RoundedImageView>(R.id.imgFirst)
        val imgSecond: ImageView? = v.findViewById<RoundedImageView>(R.id.imgSecond)
        val imgThird: ImageView? = v.findViewById<RoundedImageView>(R.id.imgThird)
        val imgFouth: ImageView? = v.findViewById<RoundedImageView>(R.id.imgFouth)
        val btnMore: ImageView? = v.findViewById(R.id.btnMore)
        val llMenu: LinearLayout? = v.findViewById(R.id.llMenu)
        val btnComplain: ImageView? = v.findViewById(R.id.btnComplain)
        val btnClear: ImageView? = v.findViewById(R.id.btnClear)
        val btnEdit: ImageView? = v.findViewById(R.id.btnEdit)
        val btnRemove: ImageView? = v.findViewById(R.id.btnRemove)
        val btnOpen: ImageView? = v.findViewById(R.id.btnOpen)
        val llComplains: LinearLayout? = v.findViewById(R.id.llComplains)
        val txtFirstCount: TextView? = v.findViewById(R.id.txtFirstCount)
        val txtSecondCount: TextView? = v.findViewById(R.id.txtSecondCount)
        val txtThirdCount: TextView? = v.findViewById(R.id.txtThirdCount)
        val txtForthCount: TextView? = v.findViewById(R.id.txtForthCount)
    }

    /**
     * Returns true when this item falls on the same formatted day as the previous one, which is
     * what hides the repeated day header. Dates are multiplied by 1000, so they are treated as
     * seconds, and a null date counts as 0. Position 0 always returns false, so the first row
     * always shows its header.
     */
    private fun isEqualData(position: Int): Boolean {
        if (position == 0) {
            return false
        }

        val sdf = SimpleDateFormat(TAG_DATE_FORMAT, Locale.getDefault())
        val d1 = getItem(position).date ?: 0L
        val d2 = getItem(position - 1).date ?: 0L

        return sdf.format(d1 * 1000) == sdf.format(d2 * 1000)
    }

    /**
     * Clears both horizontal anchors of llDate before reconnecting, because ConstraintSet keeps
     * old connections and would otherwise hold start and end at once. When shown, llDate aligns to
     * rlText's start for left messages or its end for right ones. When hidden, llDate's end sits
     * at rlText's start. beginDelayedTransition runs before applyTo so that the change animates.
     */
    private fun showHideBase(hide: Boolean, isLeft: Boolean, view: ConstraintLayout?) {
        val set = ConstraintSet()
        set.clone(view)
        set.clear(R.id.llDate, ConstraintSet.START)
        set.clear(R.id.llDate, ConstraintSet.END)
        if (!hide)
            set.connect(R.id.llDate, if (isLeft) ConstraintSet.START else ConstraintSet.END, R.id.rlText, if (isLeft) ConstraintSet.START else ConstraintSet.END)
        else
            set.connect(R.id.llDate, ConstraintSet.END, R.id.rlText, ConstraintSet.START)
        view?.apply {
            TransitionManager.beginDelayedTransition(view)
            set.applyTo(view)
        }
    }

    /**
     * Stores the hide flag in the menu's tag, which the btnMore handler reads back to toggle it. A
     * message counts as left-side when its type equals the item_message_left layout.
     */
    private fun showHideMenu(hide: Boolean, position: Int, view: View?, parent: ConstraintLayout?) {
        view?.apply {
            tag = hide
            visibility = if (hide) View.GONE else View.VISIBLE
        }

        showHideBase(hide, getItem(position).type == R.layout.item_message_left, parent)
    }

    /**
     * The view type is the item's layout resource id, so type must name a valid layout.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).type
    }

    override fun onBindViewHolder(vwh: RecyclerView.ViewHolder, position: Int) {
        val holder = vwh as? ViewHolder
        val item = getItem(position)

        (holder?.rlMain?.layoutParams as? RecyclerView.LayoutParams)?.apply {
            // Example: a one-item list gets both the first-row top margin and the last-row bottom
            // margin. Middle rows get none.
            setMargins(0, if (position == 0) marginTopFirst else 0, 0, if (position == itemCount - 1) marginTopMin else 0)
        }.apply {
            // Assigning the params back makes the view apply the changed margins.
            holder?.rlMain?.layoutParams = this
        }.also {
            val curTimestamp = item.getDateCorrect()
            val isToday = DateUtils.isToday(curTimestamp)
            // Closing the menu on every bind resets state left in a recycled holder. It also
            // writes the Boolean tag that btnMore later reads.
            showHideMenu(true, position, holder?.llMenu, holder?.rlMain)
            holder?.txtTitleDate?.text = if (isToday)
                context.getString(R.string.messages_today)
            else SimpleDateFormat(TAG_DATE_FORMAT, Locale.getDefault()).format(curTimestamp)
            // A run of messages from the same day shares the single header on its first row.
            holder?.txtTitleDate?.visibility = if (isEqualData(position)) View.GONE
            else View.VISIBLE
            holder?.txtDate?.text = SimpleDateFormat(TAG_TIME_FORMAT, Locale.getDefault()).format(curTimestamp)
            // Without mode, complained items hide their real content behind the complain_enough
            // string.
            holder?.txtContent?.text = if (item.isComplain() && !mode) context.getString(R.string.complain_enough) else item.content
            // Calls clearComplain() only when the item is complained, but redraws the whole list
            // on every tap.
            holder?.txtContent?.setOnClickListener {
                if (item.isComplain()) item.clearComplain()
                notifyDataSetChanged()
            }
            // Non-admins report the message directly. Admins instead flip the menu's open state.
            holder?.btnMore?.setOnClickListener {
                if (!isAdmin) {
                    (listener as MessageListener).onComplain(position)
                    return@setOnClickListener
                }
                // The tag is always a Boolean here because the bind above set it before any click.
                val hide = !(holder.llMenu?.tag as Boolean)
                showHideMenu(hide, position, holder.llMenu, holder.rlMain)
            }

            // A row tap forwards to onItemClick and also closes any open menu.
            holder?.rlMain?.setOnClickListener {
                listener.onItemClick(position)
                showHideMenu(true, position, holder.llMenu, holder.rlMain)
            }

            // Each menu action passes the position captured at bind time to its callback, then
            // closes the menu.
            holder?.btnComplain?.setOnClickListener {
                (listener as MessageListener).onComplain(position)
                showHideMenu(true, position, holder.llMenu, holder.rlMain)
            }

            holder?.btnClear?.setOnClickListener {
                (listener as MessageListener).onClear(position)
                showHideMenu(true, position, holder.llMenu, holder.rlMain)
            }

            holder?.btnEdit?.setOnClickListener {
                (listener as MessageListener).onEdit(position)
                showHideMenu(true, position, holder.llMenu, holder.rlMain)
            }

            holder?.btnRemove?.setOnClickListener {
                (listener as MessageListener).onRemove(position)
                showHideMenu(true, position, holder.llMenu, holder.rlMain)
            }

            holder?.btnOpen?.setOnClickListener {
                (listener as MessageListener).openPost(position)
                showHideMenu(true, position, holder.llMenu, holder.rlMain)
            }

            holder?.txtName?.text = item.user?.name
            holder?.imgMain?.loadImage(item.user?.photo, progressBar = holder.pbMain, error = R.drawable.ic_user)
            // Complaint counters appear only for admins, and only when the item has at least one
            // complaint.
            val hasComplain = isAdmin && item.complains.isNotEmpty()
            // Complained items use 12sp text, and all others use 16sp.
            holder?.txtContent?.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (item.isComplain()) 12f else 16f)
            holder?.llComplains?.visibility = if (hasComplain) View.VISIBLE else View.GONE
            if (hasComplain) {
                // The first counter is always filled. Each later counter shows only if the list is
                // long enough, so two complaints show two counters and hide the rest. Entries past
                // the fourth are not shown.
                holder?.txtFirstCount?.text = "${item.complains[0].count}"
                holder?.txtSecondCount?.apply {
                    visibility = if (item.complains.size > 1) View.VISIBLE else View.GONE
                }.also { if (item.complains.size > 1) holder?.txtSecondCount?.text = "${item.complains[1].count}" }
                holder?.txtThirdCount?.apply {
                    visibility = if (item.complains.size > 2) View.VISIBLE else View.GONE
                }.also { if (item.complains.size > 2) holder?.txtThirdCount?.text = "${item.complains[2].count}" }
                holder?.txtForthCount?.apply {
                    visibility = if (item.complains.size > 3) View.VISIBLE else View.GONE
                }.also { if (item.complains.size > 3) holder?.txtForthCount?.text = "${item.complains[3].count}" }
            }
            // Follows the same rule as the content text: images stay hidden for complained items
            // unless mode is on.
            val hasImages = item.images.isNotEmpty() && (!item.isComplain() || mode)
            holder?.llImages?.visibility = if (hasImages) View.VISIBLE else View.GONE
            if (hasImages) {
                // The four thumbnail slots are each visible only when that index exists. For
                // example, three images show the first three slots and hide the fourth. Tapping a
                // slot opens the gallery at its own index.
                holder?.imgFirst?.apply {
                    visibility = if (item.images.size > 0) View.VISIBLE else View.GONE
                }.also {
                    if (item.images.size > 0) {
                        holder?.imgFirst?.setOnClickListener { (listener as MessageListener).openGallery(position, 0) }
                        holder?.imgFirst?.loadImage(item.images[0], error = R.drawable.bg_trans)
                    }
                }
                holder?.imgSecond?.apply {
                    visibility = if (item.images.size > 1) View.VISIBLE else View.GONE
                }.also {
                    if (item.images.size > 1) {
                        holder?.imgSecond?.setOnClickListener { (listener as MessageListener).openGallery(position, 1) }
                        holder?.imgSecond?.loadImage(item.images[1], error = R.drawable.bg_trans)
                    }
                }
                holder?.imgThird?.apply {
                    visibility = if (item.images.size > 2) View.VISIBLE else View.GONE
                }.also {
                    if (item.images.size > 2) {
                        holder?.imgThird?.setOnClickListener { (listener as MessageListener).openGallery(position, 2) }
                        holder?.imgThird?.loadImage(item.images[2], error = R.drawable.bg_trans)
                    }
                }
                holder?.imgFouth?.apply {
                    visibility = if (item.images.size > 3) View.VISIBLE else View.GONE
                }.also {
                    if (item.images.size > 3) {
                        holder?.imgFouth?.setOnClickListener { (listener as MessageListener).openGallery(position, 3) }
                        holder?.imgFouth?.loadImage(item.images[3], error = R.drawable.bg_trans)
                    }
                }
            }
        }
    }

    /**
     * The viewType is inflated directly as a layout resource, matching getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(viewType, parent, false)

        return ViewHolder(view)
    }

    companion object {
        /**
         * Day pattern used for the header and for the same-day comparison in isEqualData.
         */
        const val TAG_DATE_FORMAT = "dd MMM yyyy"
        /**
         * Pattern used for the per-message time.
         */
        const val TAG_TIME_FORMAT = "HH:mm"
    }

    /**
     * These callbacks are invoked by casting the adapter's listener, so any listener given to this
     * adapter must implement this interface.
     */
    interface MessageListener: OnItemClickListener {
        fun onComplain(position: Int)
        fun onClear(position: Int)
        fun onEdit(position: Int)
        fun onRemove(position: Int)
        fun openGallery(position : Int, posImage: Int)
        fun openPost(position: Int)
    }
}
