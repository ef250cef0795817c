/*
 * Shows a list of EventItem posts whose data and actions are handled by a PostsPresenter, which
 * Kodein builds with this fragment as its PostsView. Item taps reach the ItemsListener given to
 * PostsFastAdapter, which either calls the presenter or opens gallery, YouTube, post or messages
 * screens through activityCallback; most network-bound actions check connectivity first. After
 * data is set, spacing decorations are attached once, and the favorites map is pushed into the
 * adapter before content is shown. A favorite change updates the adapter, then the presenter, then
 * a parent PostsPageFragment if there is one.
 */
package org.soldavio.strikecom.screen.fragment.post

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.comment.MessagesActivity
import org.soldavio.strikecom.activity.other.GalleryActivity
import org.soldavio.strikecom.activity.other.YouTubeActivity
import org.soldavio.strikecom.activity.post.PostActivity
import org.soldavio.strikecom.adapter.post.ActionBottomSpaceDecoration
import org.soldavio.strikecom.adapter.post.ActionTopSpaceDecoration
import org.soldavio.strikecom.adapter.post.ItemsListener
import org.soldavio.strikecom.adapter.post.PostsFastAdapter
import org.soldavio.strikecom.listener.AnimListener
import org.soldavio.strikecom.net.response.post.EventItem
import org.soldavio.strikecom.screen.fragment.base.BaseSwipeMainListFragment
import org.soldavio.strikecom.screen.presenter.post.PostsPresenter
import org.soldavio.strikecom.screen.view.post.PostsView

open class PostsFragment : BaseSwipeMainListFragment<EventItem>(), PostsView {

    companion object {

        /**
         * 1000 * 10 ms is ten seconds, how long showUpdate leaves the update label up before
         * hiding it.
         */
        private const val TIME_SHOW: Long = 1000 * 10

        /**
         * The "page" flag is true only for position 1, so newInstance(0) or newInstance(2) stores
         * false.
         */
        fun newInstance(position: Int): PostsFragment {
            val newFragment = PostsFragment()
            val bundle = Bundle()
            bundle.putBoolean("page", position == 1)
            newFragment.arguments = bundle
            return newFragment
        }

    }

    init {
        // The presenter is resolved at construction, so it already exists before any lifecycle
        // callback runs.
        presenter = App.kodein.direct.instance<PostsView, PostsPresenter>(arg = this)
    }

    private var decorTop: RecyclerView.ItemDecoration? = null
    private var decorBottom: RecyclerView.ItemDecoration? = null

    private fun addBottomDecorations() {
        // setData can run on every reload, and this guard keeps a second spacing decoration from
        // stacking on the list.
        if (decorBottom != null) return
        decorBottom = ActionBottomSpaceDecoration(
            requireActivity().resources.getDimensionPixelOffset(
                R.dimen.root_padding_middle
            )
        )
        decorBottom?.let { view?.findViewById<RecyclerView>(R.id.rvMain)?.addItemDecoration(it) }
    }

    private fun addFavoriteItemClick(position: Int, favorite: Boolean) {
        // When the network check fails, the presenter is never asked to change the favorite.
        if (!checkNetwork()) return
        (presenter as PostsPresenter?)?.addFavoriteItemClick(position, favorite)
    }

    private fun addTopDecorations() {
        if (decorTop != null) return
        decorTop = ActionTopSpaceDecoration(requireActivity().resources.getDimensionPixelOffset(R.dimen.strike_item_root_margin))
        decorTop?.let { view?.findViewById<RecyclerView>(R.id.rvMain)?.addItemDecoration(it) }
    }

    private fun hideUpdate() {
        // A detached fragment has no activity, and requireActivity below would throw.
        activity ?: return
        val animation = AnimationUtils.loadAnimation(requireActivity(), R.anim.pulse_out_single)

        // The label is hidden only once the pulse-out animation ends, so the animation stays
        // visible.
        animation.setAnimationListener(object : AnimListener {
            override fun onAnimationEnd(animation: Animation?) {
                view?.findViewById<TextView>(R.id.txtUpdate)?.visibility = View.GONE
            }
        })
        view?.findViewById<TextView>(R.id.txtUpdate)?.startAnimation(animation)
    }

    private fun openGalleryScreen(images: MutableList<String>) {
        if (!checkNetwork()) return
        val intent = Intent(activity, GalleryActivity::class.java)
        // The gallery gets the whole image list under "id" and starts at the first image.
        val bundle = bundleOf(
            "id" to images,
            "page" to 0
        )
        intent.putExtras(bundle)
        activityCallback.openNewActivity(intent)
    }

    private fun openYouTubeScreen(link: String) {
        if (!checkNetwork()) return
        val intent = Intent(activity, YouTubeActivity::class.java)
        intent.putExtra("id", link)
        activityCallback.openNewActivity(intent)
    }

    override fun setupAdapter() {
        // The adapter is built over the base class's data list, so the rows reflect that same
        // list.
        adapter = PostsFastAdapter(data, object : ItemsListener {

            override fun onAddFavoriteItemClick(position: Int, favorite: Boolean) {
                addFavoriteItemClick(position, favorite)
            }

            // Image and video taps look up the root item by adapter position through the
            // presenter.
            override fun onImageItemClick(position: Int) {
                (presenter as PostsPresenter?)?.getRootItem(position)?.let {
                    openGalleryScreen(it.images)
                }
            }

            override fun onItemClick(position: Int) {
                (presenter as PostsPresenter?)?.openItemScreen(position)
            }

            override fun onLinkItemClick(link: String, title: String?) {
                openInCustomTab(link)
            }

            override fun onShareItemClick(position: Int) {
                if (!checkNetwork()) return
                (presenter as PostsPresenter?)?.let { postsPresenter ->
                    activity?.let { postsPresenter.openShareDialog(it, position) }
                }
            }

            override fun onVideoItemClick(position: Int) {
                (presenter as PostsPresenter?)?.getRootItem(position)?.let {
                    // Only the first video is used, and its YouTube and VK flags are checked
                    // independently.
                    it.videos.firstOrNull()?.run {
                        if (isYouTube) openYouTubeScreen(correctLink)
                        if (isVk) openUrlInApp(correctLink, "com.vkontakte.android",
                            getString(R.string.post_other_video)
                        )
                    }
                }
            }

        })
        // The endless-scroll listener is attached only if the base class has created one.
        endLess ?: return
        view?.findViewById<RecyclerView>(R.id.rvMain)?.addOnScrollListener(endLess ?: return)
    }

    /**
     * The paging state is reset before the presenter clears its data, so the next load starts from
     * the first page again.
     */
    override fun resetData() {
        endLess?.resetState()
        (presenter as PostsPresenter?)?.clearData()
    }

    /**
     * The presenter gets one more than the listener's page, so listener page 1 becomes
     * loadNext(2).
     */
    override fun loadNextPage(page: Int) {
        (presenter as PostsPresenter?)?.loadNext(page + 1)
    }

    override fun handleFabVisibility(show: Boolean) {
        // initView sets this tag to true, which keeps the send button hidden whatever the scroll
        // direction.
        if (view?.findViewById<ImageButton>(R.id.fbSend)?.tag == true) return
        if (show) {
            view?.findViewById<FloatingActionButton>(R.id.fbSend)?.show()
        } else {
            view?.findViewById<FloatingActionButton>(R.id.fbSend)?.hide()
        }
    }

    protected fun getPostsAdapter(): PostsFastAdapter? {
        // The safe cast returns null when the adapter is unset or is not a PostsFastAdapter.
        return adapter as? PostsFastAdapter
    }

    override fun getLayout(): Int {
        return R.layout.fragment_post_list
    }

    override fun onAddFavorite(position: Int, uuid: Long, favorite: Boolean) {
        // The adapter records uuid to favorite and redraws that row, then the presenter receives
        // every selected id, not just this one.
        getPostsAdapter()?.let {
            it.addItem(uuid, favorite)
            it.notifyItemChanged(position)
            (presenter as PostsPresenter?)?.updateFavorite(it.getIdsSelected())
        }

        // When hosted inside a PostsPageFragment, that page is told whether this list
        // is the favorites list so it can sync its other children.
        val pagePosts = parentFragment as? PostsPageFragment
        pagePosts?.onUpdateChildren(uuid, favorite, (presenter as PostsPresenter?)?.favorite == true)
    }

    override fun onUpdateScreen() {
        if (!checkNetwork()) return
        super.onUpdateScreen()
    }

    override fun openItemScreen(bundle: Bundle) {
        val intent = Intent(activity, PostActivity::class.java)
        intent.putExtras(bundle)
        // The post screen is opened for a result with CODE_UPDATE so it can report changes back.
        activityCallback.openResultActivity(intent, PostActivity.CODE_UPDATE)
    }

    override fun openMessagesScreen(bundle: Bundle) {
        activityCallback.openResultActivity(Intent(activity, MessagesActivity::class.java).putExtras(bundle), MessagesActivity.CODE_UPDATE)
    }

    fun removeItem(uuid: Long?) {
        // The list is searched by id. A match removes the item from the presenter and from the
        // adapter at the index the match had, then stops.
        val list = (presenter as PostsPresenter?)?.data ?: mutableListOf()
        list.forEach { i ->
            if (uuid != null && i.id == uuid) {
                (presenter as PostsPresenter?)?.removeItem(uuid)
                getPostsAdapter()?.let {
                    it.removeItem(list.indexOf(i))
                    it.notifyDataSetChanged()
                }
                return
            }
        }
        // When uuid is null or matches nothing, the whole screen is reloaded instead.
        onUpdateScreen()
    }

    fun scrollToTop() {
        view?.findViewById<RecyclerView>(R.id.rvMain)?.smoothScrollToPosition(0)
    }

    override fun setData(data: MutableList<EventItem>) {
        super.setData(data)
        addTopDecorations()
        addBottomDecorations()
    }

    override fun showContent() {
        // The adapter needs the favorites map before the base class shows content. A null
        // presenter or a null result gives an empty map.
        getPostsAdapter()?.map = (presenter as PostsPresenter?)?.getFavorites() ?: HashMap()
        super.showContent()
    }

    fun showUpdate() {
        view?.findViewById<TextView>(R.id.txtUpdate)?.visibility = View.VISIBLE

        activity ?: return
        val animation = AnimationUtils.loadAnimation(requireActivity(), R.anim.pulse_single)

        // When the pulse ends, the scale is reset to 1 so the label stays at its normal size.
        animation.setAnimationListener(object : AnimListener {
            override fun onAnimationEnd(animation: Animation?) {
                view?.findViewById<TextView>(R.id.txtUpdate)?.scaleX = 1f
                view?.findViewById<TextView>(R.id.txtUpdate)?.scaleY = 1f
            }
        })

        view?.findViewById<TextView>(R.id.txtUpdate)?.startAnimation(animation)
        // Tapping the label refreshes the screen, which is skipped when offline, and starts the
        // hide animation.
        view?.findViewById<TextView>(R.id.txtUpdate)?.setOnClickListener {
            onUpdateScreen()
            hideUpdate()
        }

        // After TIME_SHOW the label is hidden even if never tapped. Each call to showUpdate posts
        // its own delayed hide.
        Handler().postDelayed({
            view?.findViewById<TextView>(R.id.txtUpdate)?.clearAnimation()
            hideUpdate()
        }, TIME_SHOW)
    }

    fun updateMessages(count: Int?, idPost: Long?) {
        (presenter as PostsPresenter?)?.updateMessages(count, idPost)
    }

    /**
     * Like removeItem, it searches the presenter's data by id, but it only updates the adapter's
     * favorite state and redraws that row. An unknown id triggers a reload.
     */
    open fun updateToFavorite(uuid: Long, favorite: Boolean) {
        val list = (presenter as PostsPresenter?)?.data ?: mutableListOf()
        list.forEach { i ->
            if (i.id == uuid) {
                getPostsAdapter()?.apply {
                    addItem(uuid, favorite)
                    notifyItemChanged(list.indexOf(i))
                }
                return
            }
        }
        onUpdateScreen()
    }

    override fun initView() {
        // When opened with "id" or "extraId", the send button is hidden and tagged so
        // handleFabVisibility won't show it again. This happens before super.initView runs.
        if (arguments?.containsKey("id") == true || arguments?.containsKey("extraId") == true) {
            view?.findViewById<ImageButton>(R.id.fbSend)?.tag = true
            view?.findViewById<FloatingActionButton>(R.id.fbSend)?.hide()
        }
        super.initView()
    }

    override fun setupListeners() {
        view?.findViewById<ImageButton>(R.id.fbSend)?.setOnClickListener{
            // The send action is left to the host activity's callback.
            activityCallback.openSendPostWithChecking()
        }
    }

}
