/*
 * Binds a list of EventTree nodes into rows of a vertical history timeline, where each row shows a
 * card plus connector lines and a circle marker for its depth. onBindViewHolder fills the title,
 * content, thumbnail, date and click handlers, then calls setModeLevel to draw the tree part of
 * the row. setModeLevel reads the node's level, isFirst, isLast, lastLevel and moved flags, along
 * with the constructor map `last` from level to a row position, to decide which connector views
 * show and how they are colored. All view lookups are nullable, so every step works through safe
 * calls on a ViewHolder that may be missing views.
 */
package org.soldavio.strikecom.adapter.post

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import java.text.SimpleDateFormat
import java.util.Locale
import org.soldavio.strikecom.R
import org.soldavio.strikecom.adapter.base.BaseSupportAdapter
import org.soldavio.strikecom.adapter.base.OnItemClickListener
import org.soldavio.strikecom.model.EventTree
import org.soldavio.strikecom.net.response.post.Video
import org.soldavio.strikecom.util.isNight
import org.soldavio.strikecom.util.loadImage

/**
 *  历史事件树的适配器
 *
 *  @param last 按 level 记录的节点位置
 */
class HistoryAdapter(private val last : HashMap<Int, Int>, data: MutableList<EventTree>,
                                  onItemClickListener: OnItemClickListener)
    : BaseSupportAdapter<EventTree>(data, onItemClickListener) {

    init {

        // Joins each level and position pair of `last` as "[level=position];  " into one string,
        // which is then logged at error priority each time an adapter is built.
        val str = StringBuilder()
        for ((key, value) in last) {
            str.append("[$key=$value];  ")
        }
        Log.e("HistoryAdapter", str.toString())

    }

    /**
     * 设置项目  level 的显示效果
     */
    private fun setModeLevel(vh: ViewHolder?, position: Int) {
        // Colors, line visibility, indent width and circle drawable all come from this node and
        // the `last` map, so the result depends only on the data and the position.
        val data = getItem(position)
        var level = data.level
        val moved = data.moved

        // Level cycles through four colors, so level 5 gives 5 % 4 = 1 and picks red_2.
        val colorRes = when(level % 4) {
            1 -> R.color.red_2
            2 -> R.color.red_3
            3 -> R.color.red_4
            else -> R.color.red_1
        }

        // This is one step behind colorRes for the parent connectors: level 3 gives 2 and picks
        // red_3, the color a level 2 row uses, while levels 0, 1 and 4 fall to red_1.
        val colorExtra = when (level % 4 - 1) {
            1 -> R.color.red_2
            2 -> R.color.red_3
            3 -> R.color.red_4
            else -> R.color.red_1
        }

        updateColorView(vh, colorRes)
        updateExtraColorView(vh, colorExtra)

        // 根据起止标记显示上下连线
        if (data.isFirst == true && data.isLast == true) {
            vh?.vTop?.visibility = GONE
            vh?.vBottom?.visibility = GONE
        } else if (data.isFirst == true && data.isLast == false) {
            vh?.vTop?.visibility = GONE
            vh?.vBottom?.visibility = VISIBLE
        } else if (data.isLast == true && data.isFirst == false) {
            vh?.vTop?.visibility = VISIBLE
            vh?.vBottom?.visibility = GONE
        } else {
            vh?.vTop?.visibility = VISIBLE
            vh?.vBottom?.visibility = VISIBLE
        }

        // The indent grows with depth: level 2 makes the divider twice the half-size dimension,
        // and level 0 makes it zero wide.
        val paramsDivide = vh?.vDivide?.layoutParams
        paramsDivide?.width = if (vh?.vDivide != null)
            vh.vDivide.context.resources.getDimensionPixelOffset(
                R.dimen.history_metro_half_size
            ) * level
        else 12 * level
        // pos is the row recorded for this level, or -1 if none. posPrev is the row recorded for
        // the parent level, or pos when the parent level has no entry.
        val pos = last[level] ?: -1
        val posPrev = last[level - 1] ?: pos
        // For the last two rows nextNode stays null, so the same-level check below passes for
        // them.
        val nextNode = if (position < itemCount - 2) getItem(position + 1) else null

        // 设置水平线条的可见性
        vh?.vParentH?.visibility = if (level > 0 && data.isFirst == true)
            VISIBLE else INVISIBLE

        // 如果没有更深层级的链表节点, 则把子链表置为不可见
        vh?.vChildV?.visibility = if (when {
                // Example: a level 1 row at position 4 that ends its run, with last[2] = 7 and a
                // level 2 row next, shows the child line down to the deeper branch.
                data.isLast == true && last.containsKey(level + 1) ->
                    (last[level + 1] ?: 0) > position &&
                            // 下一个节点有可能是同级的
                            (nextNode == null || nextNode.level != data.level)
                else -> false
            })VISIBLE else INVISIBLE

        // 日志打印
        Log.e("HistoryAdapter", "pos: $pos posPrev: $posPrev  level: $level position: $position " +
                "moved: $moved lastLevel: ${data.lastLevel}  title: ${data.name} ")

        // These branches run after the general rules above and override them for the first row,
        // the last row and top-level rows.
        if (position == 0) { // 第一个节点
            vh?.vChildV?.visibility = if (last.containsKey(level + 1))VISIBLE else INVISIBLE
            vh?.vParentH?.visibility = INVISIBLE
            vh?.vParentVT?.visibility = INVISIBLE
            vh?.vParentVB?.visibility = INVISIBLE
        } else if (position == itemCount - 1) { // 最后一个节点
            vh?.vParentVT?.visibility = if (data.isFirst == true && last.size > 1)VISIBLE else INVISIBLE
            vh?.vChildV?.visibility = INVISIBLE
            vh?.vParentVB?.visibility = INVISIBLE
        } else if (level == 0) {
            vh?.vParentVT?.visibility = INVISIBLE
            vh?.vParentVB?.visibility = INVISIBLE
        } else {
            // When a deeper level exists, the parent's recorded row is used as the limit,
            // otherwise this level's own row.
            val p = if (last.containsKey(level + 1))posPrev else pos

            // With position 6, moved 1 and p 5, the top half shows (5 <= 5) but the bottom half
            // hides (5 < 5 is false), so the vertical line ends at the recorded row. Both halves
            // stay hidden when `last` has one entry or none.
            vh?.vParentVT?.visibility = if (position - moved <= p && last.size > 1)
                VISIBLE else INVISIBLE
            vh?.vParentVB?.visibility = if (position - moved < p && last.size > 1)
                VISIBLE else INVISIBLE

            if (position == this.itemCount - 2 && data.isFirst == true)vh?.vParentVB?.visibility = INVISIBLE

            // A lastLevel node ends the parent line: its bottom half is always hidden, and its top
            // half shows only when it also starts a run.
            if (data.lastLevel == true) {
                vh?.vParentVT?.visibility = if (data.isFirst == true)VISIBLE else INVISIBLE
                vh?.vParentVB?.visibility = INVISIBLE
            }
        }

        // Only the circle uses this lowered level: a level 2 row that starts a run of more than
        // one row gets the level 1 orange drawable.
        if (level > 0 && data.isFirst == true && data.isLast == false) --level

        vh?.vCircle?.setImageResource(when(level) {
            1 -> R.drawable.bg_history_orange
            2 -> R.drawable.bg_history_gray
            3 -> R.drawable.bg_history_red
            else -> R.drawable.bg_history_red_dark
        })

        // The full-height and bottom filler views show only when `last` is empty.
        vh?.vFull?.visibility = if (last.isNotEmpty())INVISIBLE else VISIBLE
        vh?.vBtm?.visibility = if (last.isNotEmpty())INVISIBLE else VISIBLE
    }

    /**
     * 设置背景颜色
     */
    private fun updateColorView(vh: ViewHolder?, @ColorRes colorResId: Int) {
        // The context comes from vCircle, so if that view is missing none of the three lines get
        // colored.
        if (vh == null) return
        val context = vh.vCircle?.context ?: return
        val color = ContextCompat.getColor(context, colorResId)
        vh.vTop?.setBackgroundColor(color)
        vh.vBottom?.setBackgroundColor(color)
        vh.vChildV?.setBackgroundColor(color)
    }

    private fun updateExtraColorView(vh: ViewHolder?, @ColorRes colorResId: Int) {
        if (vh == null) return
        // The context comes from vParentH here, so a missing vParentH leaves all three parent
        // connectors uncolored.
        val context = vh.vParentH?.context ?: return
        val color = ContextCompat.getColor(context, colorResId)
        vh.vParentH?.setBackgroundColor(color)
        vh.vParentVT?.setBackgroundColor(color)
        vh.vParentVB?.setBackgroundColor(color)
    }

    /**
     * 加载事件内容
     */
    override fun onBindViewHolder(vwh: RecyclerView.ViewHolder, position: Int) {

        // A holder of another type becomes null, and every later step then skips its view work
        // through safe calls. The node is still read and setModeLevel still runs, but the method
        // returns before any listeners are set.
        val holder = vwh as? ViewHolder

        holder?.vSep?.visibility = if (position == 0) VISIBLE else GONE

        val data = getItem(position)

        // The branch icon hides when the two ids are equal, and both being null also counts as
        // equal.
        holder?.imgBranch?.visibility = if (data.conflictId == data.conflict?.id)
            GONE else VISIBLE

        holder?.txtName?.text = data.getTitle(setting.getCode())

        val content = data.getContent(setting.getCode())

        holder?.txtContent?.text = content

        val imgUrls = data.images
        val videoUrls = data.videos
        // The first image wins. Otherwise the first video supplies the thumbnail, built from the
        // PostsFastAdapter YouTube path pieces for YouTube videos or taken from video.image for
        // others. With neither, the image block is removed.
        val url = if (imgUrls.isNotEmpty()) imgUrls[0] else {
            if (videoUrls.isNotEmpty()) {
                val video = videoUrls[0]
                if (video.type == Video.TYPE_YOUTUBE) {
                    PostsFastAdapter.PATH_YOUTUBE_IMAGE + video.link + PostsFastAdapter.getEndYouTubePath(0)
                } else video.image
            } else null
        }
        holder?.rlImage?.visibility = if (url != null)VISIBLE else GONE

        if (url != null && holder?.imgMain != null) {

            holder.imgMain.loadImage(
                url,
                null,
                holder.pbMain,
                null,
                R.drawable.bg_trans,
                null,
                holder.rlImage
            )
        }

        // The date shows as a two-digit day and an abbreviated month name in the device's default
        // locale.
        val sdf = SimpleDateFormat("dd MMM", Locale.getDefault())
        holder?.txtDate?.text = sdf.format(data.dateCorrect)

        setModeLevel(holder, position)

        if (holder == null) return

        holder.itemView.run {
            // Every handler reports the position captured at bind time to the same onItemClick.
            setOnClickListener { listener.onItemClick(position) }
            holder.txtDate?.setOnClickListener{ listener.onItemClick(position) }
            holder.txtContent?.setOnClickListener{ listener.onItemClick(position) }
            holder.imgMain?.setOnClickListener{ listener.onItemClick(position) }
        }
        // 卡片背景
        val cvMain = holder.cvMain ?: return
        // The returns on missing views run in order, so a missing card view also skips the title
        // and content colors below. The colors switch on isNight().
        cvMain.setBackgroundColor(
            ContextCompat.getColor(cvMain.context ?: return, if (isNight())R.color.content_text else R.color.white)
        )
        // 标题
        val txtName = holder.txtName ?: return
        txtName.setTextColor(
            ContextCompat.getColor(txtName.context ?: return,
                if (!isNight())R.color.colorPrimaryDark else R.color.white)
        )
        // 内容
        val txtContent = holder.txtContent ?: return
        txtContent.setTextColor(
            ContextCompat.getColor(txtContent.context ?: return, if (isNight())R.color.divider else R.color.accent))
    }
    /**
     * viewType is ignored, so every row inflates item_history. The row is not attached to the
     * parent here, because the RecyclerView attaches it later.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
        RecyclerView.ViewHolder = ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.item_history, parent, false)
    )

    /**
     * Each field is nullable, so a layout that lacks one of these ids leaves that field null
     * instead of failing.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val vSep: View? = itemView.findViewById(R.id.vSep)

        val imgBranch: ImageView? = itemView.findViewById(R.id.imgBranch)
        // The view is looked up as a RoundedImageView but stored as a plain ImageView, which is
        // all loadImage and the click handler need.
        val imgMain: ImageView? = itemView.findViewById<RoundedImageView>(R.id.imgStrikeMain)
        val rlImage: RelativeLayout? = itemView.findViewById(R.id.rlImage)
        val pbMain: ProgressBar? = itemView.findViewById(R.id.pbMain) // 进度指示
        val txtName: TextView? = itemView.findViewById(R.id.txtStrikeName)
        val txtContent: TextView? = itemView.findViewById(R.id.txtStrikeContent)
        val txtDate: TextView? = itemView.findViewById(R.id.txtStrikeDate)
        val vFull: View? = itemView.findViewById(R.id.vFull)
        val vBtm: View? = itemView.findViewById(R.id.vBtm)
        val vBottom: View? = itemView.findViewById(R.id.vBottom)
        val vTop: View? = itemView.findViewById(R.id.vTop)
        val vCircle: ImageView? = itemView.findViewById(R.id.vCircle) // 按照辈分变色
        val vDivide: View? = itemView.findViewById(R.id.vDivide)
        val vParentH: View? = itemView.findViewById(R.id.vParentH)
        val vParentVT: View? = itemView.findViewById(R.id.vParentVT)
        val vParentVB: View? = itemView.findViewById(R.id.vParentVB)
        val vChildV: View? = itemView.findViewById(R.id.vChildV)
        // The card is looked up as a CardView but kept as a View, since only its background color
        // is set.
        val cvMain: View? = itemView.findViewById<CardView>(R.id.cvStrikeMain)
    }

}
