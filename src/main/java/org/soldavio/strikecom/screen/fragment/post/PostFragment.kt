/*
 * Shows a single event or news post and its moderation tools, and forwards the user's taps to a
 * PostPresenter. The presenter is built through Kodein with this fragment as its view. It pushes
 * data back through the PostView callbacks (setData, onModerating, onUser, initFavorite,
 * onVersion), and the fragment turns that data into visibility and text on the views. Other
 * screens are opened through activityCallback: some are plain starts, while edit and message
 * screens are opened for a result using each target's CODE_UPDATE. Changes such as a removal or a
 * favorite toggle go back to the caller through setResult with the post id under "id". The reading
 * text size is kept in the presenter's postSize, so a later setData applies it again.
 */
package org.soldavio.strikecom.screen.fragment.post

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_post.view.*
import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.comment.MessagesActivity
import org.soldavio.strikecom.activity.other.GalleryActivity
import org.soldavio.strikecom.activity.other.YouTubeActivity
import org.soldavio.strikecom.activity.post.HistoryActivity
import org.soldavio.strikecom.activity.post.InputActivity
import org.soldavio.strikecom.activity.post.PostActivity
import org.soldavio.strikecom.activity.post.UpdatePostActivity
import org.soldavio.strikecom.activity.splash.VersionActivity
import org.soldavio.strikecom.adapter.models.GalleryItem
import org.soldavio.strikecom.adapter.post.PostGalleryAdapter
import org.soldavio.strikecom.net.response.comment.User
import org.soldavio.strikecom.net.response.field.Version
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.net.response.post.Video
import org.soldavio.strikecom.screen.fragment.base.BaseFragment
import org.soldavio.strikecom.screen.presenter.post.PostPresenter
import org.soldavio.strikecom.screen.view.post.PostView
import org.soldavio.strikecom.util.Setting
import org.soldavio.strikecom.util.isNight

class PostFragment : BaseFragment(), PostView {

    companion object {
        const val STATUS_NEW = 3L
        const val RESULT_FAIL = 3L
    }

    init {
        // Runs in the initializer, so the presenter exists before any lifecycle callback or
        // listener can reach it; the argument binds this fragment as the PostView the presenter
        // reports to.
        presenter = App.kodein.direct.instance<PostView, PostPresenter>(arg = this)
    }

    /**
     * Replaced each time initImagesVideos builds the strip, so it always matches the last rendered
     * post.
     */
    private var adapterGallery: PostGalleryAdapter? = null

    override fun getLayout(): Int {
        return R.layout.fragment_post
    }

    override fun initFavorite(favorite: Boolean) {
        view?.btnFavorite?.setImageResource(
                if (favorite) R.drawable.bg_star_selector
                else R.drawable.bg_star_dis_selector
        )
    }

    override fun initIndustry(item: String?) {
        view?.txtIndustry?.text = item
        view?.txtIndustry?.visibility = if (item.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * setData calls initMessages and then this method with the same count, so the count written
     * here is the one that remains.
     */
    fun onCount(count: Int) {
        view?.rlMessages?.visibility = View.GONE
        view?.txtMessageCount?.text = count.toString()
    }

    private fun initMessages(item: Event?) {
        view?.rlMessages?.visibility = View.GONE
        // A missing event or a missing count both show "0".
        view?.txtMessageCount?.text = item?.count?.toString() ?: "0"
    }

    private fun initCountViews(model: Event?) {
        view?.txtView?.text = getString(R.string.post_views, model?.countView ?: 0)
    }

    /**
     * The admin row is shown to admins and editors. The four action buttons are hidden first, so
     * that a second call never leaves buttons from an earlier post visible.
     */
    override fun onModerating(post: Event, isAdmin: Boolean, isEditor: Boolean) {
        view?.llAdmin?.visibility = if (!(isAdmin || isEditor)) View.GONE else View.VISIBLE
        view?.vAdmin?.visibility = if (!(isAdmin || isEditor)) View.GONE else View.VISIBLE
        view?.btnEdit?.visibility = View.GONE
        view?.btnDisable?.visibility = View.GONE
        view?.btnRemove?.visibility = View.GONE
        view?.btnEnable?.visibility = View.GONE
        // An editor gets only Edit, even when also an admin, because of the else-if.
        if (isEditor) view?.btnEdit?.visibility = View.VISIBLE
        else if ((!post.isStrike && isAdmin) || (post.isStrike && isAdmin)) {
            if (isAdmin) {
                // A moderated post can be disabled and an unmoderated one can be enabled. For
                // example, an admin viewing an unmoderated news post sees Edit, Enable and Remove.
                if (post.isModerated) {
                    view?.btnEdit?.visibility = View.VISIBLE
                    view?.btnDisable?.visibility = View.VISIBLE
                    view?.btnRemove?.visibility = View.VISIBLE
                } else if (!post.isModerated) {
                    view?.btnEdit?.visibility = View.VISIBLE
                    view?.btnEnable?.visibility = View.VISIBLE
                    view?.btnRemove?.visibility = View.VISIBLE
                }

                // An admin viewing a moderated strike sees Edit, Disable and Remove, and is the
                // only case here that makes the favorite button visible.
                if (post.isStrike && post.isModerated) {
                    view?.btnEdit?.visibility = View.VISIBLE
                    view?.btnDisable?.visibility = View.VISIBLE
                    view?.btnRemove?.visibility = View.VISIBLE
                    view?.btnFavorite?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Tells the caller, under CODE_UPDATE with the post id, that this post is gone, and then
     * closes the screen.
     */
    override fun onRemove(uuid: Long?) {
        activity?.setResult(PostActivity.CODE_UPDATE, Intent().putExtra("id", uuid))
        activity?.finish()
    }

    @SuppressLint("SetTextI18n")
    override fun onUser(item: User?, isModerate: Boolean) {
        view?.txtCreator?.text = "${item?.name}  ${item?.emailOrNumber}"
        // The creator line is hidden when there is no email or number, and also while moderating.
        view?.txtCreator?.visibility = if (item?.emailOrNumber.isNullOrEmpty()) View.GONE
        else if (isModerate) View.GONE else View.VISIBLE
        // A tap copies the contact to the clipboard, labelled with the name, and then shows the
        // "copied" string through the error-message helper.
        view?.txtCreator?.setOnClickListener {
            val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE)
                    as ClipboardManager?
            val clip = ClipData.newPlainText(item?.name.toString(), item?.emailOrNumber.toString())
            clipboard?.setPrimaryClip(clip)
            showMessageError(R.string.text_copied)
        }
    }

    override fun onVersion(version: Version?) {
        // Dots are removed and the rest is read as a number, so "3.2.7" becomes 327 and triggers
        // the redirect below. toInt throws if anything other than digits remains.
        val vers = version?.version?.replace(".", "")?.toInt()
        // A null version counts as 326 and never redirects. Only a value strictly above 326 opens
        // VersionActivity, with the version for its text and its "later", and closes this screen.
        if (326 < (vers ?: 326) && activity != null) {
            activityCallback.openNewActivity(Intent(activity!!, VersionActivity::class.java).putExtra(VersionActivity.ARGUMENT_MAIN, version))
            activity?.finish()
        }
    }

    override fun openHistory(bundle: Bundle) {
        // History and gallery need the network. The edit and message screens opened below do not
        // check it.
        if (!checkNetwork()) return
        val intent = Intent(getActivity(), HistoryActivity::class.java)
        intent.putExtras(bundle)
        activityCallback.openNewActivity(intent)
    }

    override fun openItemScreen(bundle: Bundle) {
        if (!checkNetwork()) return
        val intent = Intent(getActivity(), GalleryActivity::class.java)
        intent.putExtras(bundle)
        activityCallback.openNewActivity(intent)
    }

    override fun openOldPostScreen(bundle: Bundle) {
        val intent = Intent(getActivity(), PostActivity::class.java)
        intent.putExtras(bundle)
        // Opening for a result with the target's own code lets the host match the returned result
        // to this screen.
        activityCallback.openResultActivity(intent, PostActivity.CODE_UPDATE)
    }

    override fun openUpdateInfoPostScreen(bundle: Bundle) {
        val intent = Intent(getActivity(), InputActivity::class.java)
        intent.putExtras(bundle)
        activityCallback.openResultActivity(intent, InputActivity.CODE_UPDATE)
    }

    override fun openUpdatePostScreen(bundle: Bundle) {
        val intent = Intent(getActivity(), UpdatePostActivity::class.java)
        intent.putExtras(bundle)
        activityCallback.openResultActivity(intent, UpdatePostActivity.CODE_UPDATE)
    }

    override fun openMessagesScreen(bundle: Bundle) {
        activityCallback.openResultActivity(Intent(activity, MessagesActivity::class.java).putExtras(bundle), MessagesActivity.CODE_UPDATE)
    }

    override fun setData(model: Event?, isShowHide: Boolean) {
        // Both date views get the same date, and only one is shown: the event date for a strike,
        // the news date for news. A null isStrike hides both.
        view?.txtDateEvent?.text = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
                .format(model?.dateCorrect)
        view?.txtNewsDate?.text = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
                .format(model?.dateCorrect)
        view?.txtDateEvent?.visibility = if (model?.isStrike == true) View.VISIBLE else View.GONE
        view?.txtNewsDate?.visibility = if (model?.isStrike == false) View.VISIBLE else View.GONE
        view?.rlIndustryDate?.visibility = if (model?.isStrike == true) View.VISIBLE else View.GONE
        // Falls back to the generic post title when there is no event or no localized title.
        activityCallback.setTitle(model?.getTitle(localeCode) ?: getString(R.string.post_title))
        view?.txtContent?.text = model?.getContent(localeCode)
        // Uses the size the user last chose, otherwise 12 sp, which is the lower bound of the size
        // buttons.
        view?.txtContent?.setTextSize(TypedValue.COMPLEX_UNIT_SP, getPresenter<PostPresenter>()?.postSize ?: 12f)
        view?.rlHistory?.visibility = if (model?.isStrike == true) View.VISIBLE else View.GONE
        // The order matters: initMessages runs before onCount, and both write the message count.
        initImagesVideos(model)
        initTags(model)
        initSource(model)
        initMessages(model)
        initCountViews(model)
        onCount(model?.count ?: 0)
        if (isShowHide) showHideProgress(false)
    }

    override fun showHideProgress(isShowHide: Boolean) {
        // Once the presenter holds a model, the progress indicator is never shown. A refresh over
        // loaded content therefore reloads without covering it.
        if (getPresenter<PostPresenter>()?.getModel() != null) super.showHideProgress(false)
        else super.showHideProgress(isShowHide)
    }

    override fun initListeners() {
        view?.rlHistory?.setOnClickListener {
            getPresenter<PostPresenter>()?.openHistory()
        }
        view?.sRefresh?.setOnRefreshListener {
            // The pull-to-refresh spinner is stopped at once, and the fragment's own progress
            // handling takes over while firstLoad runs.
            view?.sRefresh?.isRefreshing = false
            showHideProgress(true)
            getPresenter<PostPresenter>()?.firstLoad()
        }
        view?.txtSizeUp?.setOnClickListener {
            // textSize is in pixels, so dividing by scaledDensity gives sp. For example, 14 sp
            // becomes 15. At 22 or more nothing is added, which caps growth at 22.
            var scale = view!!.txtContent.textSize / resources.displayMetrics.scaledDensity
            scale += if (scale < 22f) 1f
            else 0f
            // Stored in the presenter so that a later setData keeps the chosen size.
            getPresenter<PostPresenter>()?.postSize = scale
            view?.txtContent?.setTextSize(TypedValue.COMPLEX_UNIT_SP, scale)
        }
        view?.txtSizeDown?.setOnClickListener {
            var scale = view!!.txtContent.textSize / resources.displayMetrics.scaledDensity
            // Shrinks by 1 sp only while the size is above 12, so 12 is the floor.
            scale += if (scale > 12f) -1f
            else 0f
            getPresenter<PostPresenter>()?.postSize = scale
            view?.txtContent?.setTextSize(TypedValue.COMPLEX_UNIT_SP, scale)
        }
        view?.btnRemove?.setOnClickListener {
            // With no attached activity the tap does nothing, because the presenter call needs
            // one.
            if (checkNetwork()) getPresenter<PostPresenter>()?.onRemove(activity ?: return@setOnClickListener)
        }
        view?.btnEdit?.setOnClickListener {
            if (checkNetwork()) getPresenter<PostPresenter>()?.openEditScreen()
        }
        view?.btnEnable?.setOnClickListener {
            if (checkNetwork()) getPresenter<PostPresenter>()?.onEnable(activity ?: return@setOnClickListener)
        }
        view?.btnDisable?.setOnClickListener {
            if (checkNetwork()) getPresenter<PostPresenter>()?.onDisable(activity ?: return@setOnClickListener)
        }
        view?.btnFavorite?.setOnClickListener {
            if (checkNetwork()) getPresenter<PostPresenter>()?.addFavoriteItemClick()
        }
        view?.btnInner?.setOnClickListener {
            if (!checkNetwork()) return@setOnClickListener
            val p = getPresenter<PostPresenter>() ?: return@setOnClickListener
            p.openShareDialog(activity ?: return@setOnClickListener)

        }
    }

    /**
     * A null item triggers a full reload. Otherwise the presenter takes the given event directly.
     */
    fun setModel(item: Event?) {
        if (item == null) {
            updateScreen()
            return
        }
        getPresenter<PostPresenter>()?.setModel(item)
    }

    override fun updateScreen() {
        getPresenter<PostPresenter>()?.firstLoad()
    }

    private fun initTags(item: Event?) {
        val tags = item?.tags ?: arrayListOf()
        view?.tgTags?.setTags(tags)
        val map = getPresenter<PostPresenter>()?.getFields()
        // Labels are looked up in two steps: first by the TextView's tag, which selects a field
        // group, and then by the event's value, which selects the entry. A missing group or entry
        // leaves the label hidden.
        val type = map?.get(view?.txtTagType?.tag)?.get(item?.type)?.name
        view?.txtTagType?.text = type
        view?.txtTagType?.visibility = if (type.isNullOrEmpty()) View.GONE else View.VISIBLE
        val status = map?.get(view?.txtTagStatus?.tag)?.get(item?.status)
        view?.txtTagStatus?.text = status?.name
        view?.txtTagStatus?.visibility = if (status?.name.isNullOrEmpty()) View.GONE else View.VISIBLE
        val cause = map?.get(view?.txtTagCause?.tag)?.get(item?.cause)?.name
        view?.txtTagCause?.text = cause
        view?.txtTagCause?.visibility = if (cause.isNullOrEmpty()) View.GONE else View.VISIBLE
        val result = map?.get(view?.txtTagResult?.tag)?.get(item?.result)?.name
        view?.txtTagResult?.text = result
        // A result label appears only when the status id equals EVENT_STATUS_END, even if a result
        // name exists.
        view?.txtTagResult?.visibility = if (result.isNullOrEmpty() || status?.id != Setting.Param.EVENT_STATUS_END)
            View.GONE else View.VISIBLE
        // The tag row shows if any label above is visible.
        view?.llTags?.visibility = if ((!result.isNullOrEmpty() && status?.id == Setting.Param.EVENT_STATUS_END)
                || !status?.name.isNullOrEmpty() || !type.isNullOrEmpty() || !cause.isNullOrEmpty())
            View.VISIBLE else View.GONE
        // News posts always show the news tag, which forces the row visible. For strikes the news
        // tag is not touched here.
        if (item?.isStrike == false) {
            view?.txtTagNews?.text = getString(R.string.send_post_news)
            view?.txtTagNews?.visibility = View.VISIBLE
            view?.llTags?.visibility = View.VISIBLE
        }
    }

    /**
     * Videos are added first, then images wrapped as Video objects so that both kinds fit one
     * list. The sort then sets the final order.
     */
    private fun initItems(images: List<String>?, videos: List<Video?>?): MutableList<GalleryItem> {
        val items: MutableList<GalleryItem> = ArrayList<GalleryItem>()
        videos?.let {
            items.addAll(videos.map { GalleryItem(it, true, isEdit = false) })
        }
        images?.let {
            items.addAll(images.map { GalleryItem(Video(it), false, isEdit = false) })
        }
        // Because the comparator's parameters are swapped, false sorts before true, so images come
        // before videos. Within a kind, links are in descending order: "b" comes before "a". A
        // null link compares as "".
        items.sortWith { item2: GalleryItem, item1: GalleryItem ->
            val first = item2.isVideo compareTo item1.isVideo
            if (first == 0) (item1.link ?: "") compareTo (item2.link ?: "") else first
        }
        return items
    }

    private fun initSource(item: Event?) {
        // The source button is hidden when the link is null or empty. A tap opens the link in a
        // custom tab.
        view?.btnSource?.visibility = if (item?.link.isNullOrEmpty()) View.GONE
        else View.VISIBLE
        view?.btnSource?.setOnClickListener {
            val link = item?.link ?: return@setOnClickListener
            openInCustomTab(link)
        }
    }

    private fun initImagesVideos(item: Event?) {
        var images = item?.images ?: arrayListOf()
        var videos = item?.videos ?: arrayListOf()
        // Only news with no images and no videos hides the strip. An event always keeps it, even
        // when empty.
        if (images.isEmpty() && videos.isEmpty() && item?.isStrike == false) {
            view?.rvGallery?.visibility = View.GONE
            return
        }
        view?.rvGallery?.visibility = View.VISIBLE
        // Without an activity the strip stays visible but gets no new adapter.
        val activity = activity ?: return
        val items = initItems(images, videos)
        // The event is passed only when it has a conflictId. Otherwise the adapter receives null.
        adapterGallery = PostGalleryAdapter(activity, items, if (item?.conflictId == null) null else item,
                object: PostGalleryAdapter.GalleryListener {
                    override fun onUpdateImageForVideo(position: Int, mode: Int) { }
                    override fun onAddVideoOrImage(position: Int, mode: Int) { }
                    override fun onPlayVideo(video: Video?) {
                        video ?: return
                        // YouTube links open the in-app player. VK links are opened with the VK
                        // app's package name. Any other link is opened with no package.
                        if (video.isYouTube) openYouTubeScreen(video.correctLink)
                        else if (video.isVk) openUrlInApp(video.correctLink, "com.vkontakte.android",
                                getString(R.string.post_other_video))
                        else openUrlInApp(video.correctLink, null,
                                getString(R.string.post_other_video))
                    }
                    override fun onItemClick(position: Int) {
                        // The strip has its own order and, for an event, the map slot first: the
                        // tapped link gives the gallery's page.
                        (presenter as PostPresenter?)?.openItemScreen(images.indexOf(
                                items[position - if (item?.conflictId == null) 0 else 1].link))
                    }
                    override fun openFullMap(event: Event?) {
                        this@PostFragment.openFullMap(event)
                    }
                })
        // Lays the gallery out as a single horizontal row.
        view?.rvGallery?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        view?.rvGallery?.adapter = adapterGallery
    }

    private fun openFullMap(event: Event?) {
        event ?: return
        try {
            // Builds a geo URI that searches for the conflict's coordinates with the event name in
            // parentheses as its label.
            val uri = Uri.parse("geo:0,0?q=${event.conflict?.lat},${event.conflict?.lng} (${event.name})")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            activityCallback.openNewActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // If starting the geo intent throws ActivityNotFoundException, the same coordinates
            // open in a web map at zoom 14.
            openInCustomTab("https://www.google.com/maps/@${event.conflict?.lat},${event.conflict?.lng}," +
                    "14z")
        }
    }

    private fun openYouTubeScreen(link: String) {
        if (!checkNetwork()) return
        val intent = Intent(activity, YouTubeActivity::class.java)
        // The video link is passed under "id".
        intent.putExtra("id", link)
        activityCallback.openNewActivity(intent)
    }

    override fun updateTheme() {
        super.updateTheme()
        val activity = activity ?: return
        // Content text is white in night mode and uses the regular content color otherwise.
        view?.txtContent?.setTextColor(ContextCompat
                .getColor(activity, if (isNight()) R.color.white else R.color.content_text))
    }

    /**
     * Updates the star and stores a result with the id and the new favorite state under "extraId".
     * The screen stays open, and each call replaces the previous result.
     */
    override fun addResultToFavorite(uuid: Long?, favorite: Boolean) {
        initFavorite(favorite)
        val intent = Intent()
        intent.putExtra("id", uuid)
        intent.putExtra("extraId", favorite)
        activity?.setResult(PostActivity.CODE_UPDATE, intent)
    }
}
