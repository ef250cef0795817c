/*
 * Feeds a ViewPager with zoomable image pages, one for each URL string in tabs. instantiateItem
 * inflates a page, shows its progress bar while the URL loads, attaches an ImageMatrixTouchHandler
 * and adds the page to the container. destroyItem removes the page and clears its drawable. Pages
 * are also recorded in views by position.
 */
package org.soldavio.strikecom.adapter.other

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.viewpager.widget.PagerAdapter
import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler
import org.soldavio.strikecom.R
import org.soldavio.strikecom.util.loadImage

class GalleryPageAdapter : PagerAdapter {
    private var tabs: List<String>
    private val views: SparseArray<View> = SparseArray()
    private val mLayoutInflater: LayoutInflater
    private val context: Context?

    constructor(context: Context?) : this(context, ArrayList())

    constructor(context: Context?, tabs: List<String>) : super() {
        this.context = context
        this.tabs = tabs
        // A null context makes this cast throw, so both constructors in practice require a
        // context.
        mLayoutInflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // This cast, and the one in isViewFromObject, require item_image to inflate to a
        // RelativeLayout root.
        val relativeLayout = obj as RelativeLayout
        container.removeView(relativeLayout)
        val attachImage = relativeLayout.findViewById<ImageView>(R.id.ivGalleryGlide)
        if (attachImage != null) {
            // Clearing the drawable drops this page's reference to its image once the page leaves
            // the pager.
            attachImage.setImageDrawable(null)
        }
    }

    override fun getCount(): Int {
        return tabs.size
    }

    fun getItem(i: Int): String {
        return tabs[i]
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = mLayoutInflater.inflate(R.layout.item_image, container, false)
        val attachImage = view.findViewById<ImageView>(R.id.ivGalleryGlide)
        val pb = view.findViewById<ProgressBar>(R.id.pbLoadImage)
        pb?.visibility = View.VISIBLE
        if (attachImage != null) {
            attachImage.loadImage(getItem(position), progressBar = pb)
        }
        attachImage?.setOnTouchListener(ImageMatrixTouchHandler(context))
        views.put(position, view)
        container.addView(view)

        return view
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj as RelativeLayout
    }

    /**
     * Does not call notifyDataSetChanged, so the caller must call it before the pager sees the new
     * count and pages.
     */
    fun setTabs(tabs: List<String>) {
        this.tabs = tabs
    }

}
