/*
 * Shows posts as clustered markers on a Google map, with a date range, a filter tab and a
 * swipeable pager of post cards for the current selection. The presenter is built in the
 * initializer and loads the data; it calls back through the view methods such as setData, setDate
 * and showInfoItems. A tap on a marker or cluster passes the selected ids and position to the
 * presenter, which answers with showInfoItems. One highlighted marker is kept in a field and
 * restored when the selection is cleared. Map listeners are wired only after initMapAsync leads to
 * initMap, and the presenter's marker load starts at the end of that wiring.
 */
package org.soldavio.strikecom.screen.fragment.map

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_map.view.*
import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.comment.MessagesActivity
import org.soldavio.strikecom.activity.filter.FilterMapActivity
import org.soldavio.strikecom.activity.other.GalleryActivity
import org.soldavio.strikecom.activity.other.YouTubeActivity
import org.soldavio.strikecom.activity.post.PostActivity
import org.soldavio.strikecom.adapter.map.MapPostPageAdapter
import org.soldavio.strikecom.listener.BasePageChangeListener
import org.soldavio.strikecom.model.MapClusterRenderer
import org.soldavio.strikecom.model.MapItem
import org.soldavio.strikecom.net.response.post.Conflict
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.net.response.post.Video
import org.soldavio.strikecom.screen.fragment.base.BaseMapFragment
import org.soldavio.strikecom.screen.presenter.map.MapsPresenter
import org.soldavio.strikecom.screen.view.map.MapsView

class MapsFragment : BaseMapFragment(), MapsView {
    /**
     * The marker currently drawn as selected, or null. It is restored to the normal look before
     * another one is highlighted.
     */
    private var marker: Marker? = null
    private var manager: ClusterManager<MapItem>? = null
    private var render: MapClusterRenderer? = null
    private var pageAdapter: MapPostPageAdapter? = null

    init {
        presenter = App.kodein.direct.instance<MapsView, MapsPresenter>(arg = this)
    }

    /**
     * Restores any previous marker to alpha 1, rotation 0 and zIndex 0.5. It then tilts the new
     * marker by 30 degrees at alpha 0.7 and zIndex 1, so it draws above unselected markers.
     * Passing null only clears the selection.
     */
    private fun addRemoveMarker(m: Marker?) {
        if (marker != null) {
            marker?.alpha = 1F
            marker?.rotation = 0F
            marker?.zIndex = 0.5F
        }
        if (m == null) {
            marker = m
            return
        }
        m.alpha = 0.7F
        m.rotation = 30F
        m.zIndex = 1F
        marker = m
    }

    /**
     * A null presenter counts as isFilters() true. In that case the tab gets the inactive
     * background and the plain title. Otherwise it gets the selector background and the title with
     * " *" appended.
     */
    private fun initFilters() {
        view?.tabFilters?.setBackgroundResource(
                if ((presenter as MapsPresenter?)?.isFilters() ?: true) {
                    R.drawable.bg_toolbar_right_no_active
                } else {
                    R.drawable.bg_toolbar_right_selector
                }
        )
        val title = getString(R.string.filter_title)
        view?.tabFilters?.text = if ((presenter as MapsPresenter?)?.isFilters() ?: true) title else "$title *"
    }

    /**
     * The conflict's name wins over the given name. For example, a conflict named "A" with the
     * name "B" shows "A", while a null conflict shows "B". The title is INVISIBLE rather than GONE
     * when empty, so it still keeps its space.
     */
    fun initTitle(conflict: Conflict?, name: String?) {
        val resultTitle = if (conflict != null) {
            if (conflict.name != null) {
                conflict.name
            } else {
                name
            }
        } else {
            name
        }
        view?.txtTitle?.text = resultTitle
        view?.txtTitle?.visibility = if (resultTitle.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
    }

    private fun openFiltersScreen() {
        // Does nothing without a network; the filter screen reports back under
        // FilterMapActivity.CODE_UPDATE.
        if (!checkNetwork()) return
        activityCallback.openResultActivity(Intent(activity, FilterMapActivity::class.java), FilterMapActivity.CODE_UPDATE)
    }

    private fun openGalleryScreen(images: List<String>) {
        val intent = Intent(activity ?: return, GalleryActivity::class.java)
        // The gallery receives the image list under "id" and always starts on page 0.
        intent.putExtras(bundleOf("id" to images, "page" to 0))
        activityCallback.openNewActivity(intent)
    }

    private fun openYouTubeScreen(link: String) {
        val intent = Intent(activity ?: return, YouTubeActivity::class.java)
        intent.putExtra("id", link)
        activityCallback.openNewActivity(intent)
    }

    /**
     * Hides the pager and title and drops the highlight, so no post cards outlive their selection.
     */
    private fun removeMarker() {
        view?.vpMain?.visibility = View.GONE
        view?.txtTitle?.visibility = View.GONE
        addRemoveMarker(null)
    }

    override fun firstLoad() {
        (presenter as MapsPresenter?)?.firstLoad()
    }

    override fun getLayout() = R.layout.fragment_map

    /**
     * The ClusterManager takes over the camera, marker and info-window callbacks. If the activity,
     * map or manager is null, the method returns before any listener is set and before initMarkers
     * runs.
     */
    override fun initMap(gMaps: GoogleMap) {
        super.initMap(gMaps)
        manager = ClusterManager(activity ?: return, map)
        render = MapClusterRenderer(activity ?: return, map
                ?: return, manager ?: return)
        manager?.renderer = render
        map?.setOnCameraIdleListener(manager)
        map?.setOnMarkerClickListener(manager)
        map?.setOnInfoWindowClickListener(manager)
        map?.setOnMapClickListener {
            removeMarker()
        }
        // Each cluster item keeps its post id as text in the snippet. Items whose snippet is null
        // are skipped, so the list may be shorter than the cluster.
        manager?.setOnClusterClickListener { cluster: Cluster<MapItem> ->
            removeMarker()
            val listID = mutableListOf<Long>()
            for (item in cluster.items) {
                listID.add(item.snippet?.toLong() ?: continue)
            }
            (presenter as MapsPresenter?)?.initPosition(cluster.position)
            (presenter as MapsPresenter?)?.initItem(listID)
            // Returning false lets the map's default marker-click handling run as well.
            false
        }
        manager?.setOnClusterItemClickListener { item: MapItem ->
            val id = item.snippet as String
            // The render keeps a marker per id; the one found is highlighted before the presenter
            // loads that single post.
            addRemoveMarker(render?.getMarker(id.toLong()))
            (presenter as MapsPresenter?)?.initPosition(item.position)
            (presenter as MapsPresenter?)?.initItem(mutableListOf(id.toLong()))
            // Returning true consumes the click, so the default marker handling does not run.
            true
        }
        (presenter as MapsPresenter?)?.initMarkers()
    }

    override fun openItemScreen(bundle: Bundle) {
        val intent = Intent(activity ?: return, PostActivity::class.java)
        intent.putExtras(bundle)
        activityCallback.openNewActivity(intent)
    }

    /**
     * Clears the old selection, markers and cluster items before adding the new set. A
     * MarkerOptions lacking a title, snippet or icon is skipped.
     */
    override fun setData(markers: List<MarkerOptions>) {
        removeMarker()
        map?.clear()
        manager?.clearItems()
        val list = mutableListOf<MapItem>()
        for (item in markers) {
            list.add(MapItem(item.position.latitude,
                    item.position.longitude,
                    item.title ?: continue,
                    item.snippet ?: continue,
                    item.icon ?: continue))
        }
        manager?.addItems(list)
        // Recomputes clusters so the newly added items appear on the map.
        manager?.cluster()
    }

    /**
     * Both ends use the day.month.two-digit-year pattern in the default locale. Changing the range
     * also clears any selection.
     */
    override fun setDate(start: Long, end: Long) {
        view?.tabStart?.text = getString(R.string.maps_from, SimpleDateFormat(TAG_DATE, Locale.getDefault()).format(start))
        view?.tabEnd?.text = getString(R.string.maps_to, SimpleDateFormat(TAG_DATE, Locale.getDefault()).format(end))
        removeMarker()
    }

    /**
     * An empty list only hides the pager and title. Otherwise the first post sets the title, and
     * page swipes update it later.
     */
    override fun showInfoItems(items: List<Event>) {
        if (items.isEmpty()) {
            view?.vpMain?.visibility = View.GONE
            view?.txtTitle?.visibility = View.GONE
            return
        }
        initTitle(items[0].conflict, items[0].getTitle(localeCode))
        view?.vpMain?.visibility = View.VISIBLE
        view?.txtTitle?.visibility = View.VISIBLE
        pageAdapter = MapPostPageAdapter(activity
                ?: return, items, object : MapPostPageAdapter.PageListener {
            // Each callback indexes the same items list the adapter was built with, so positions
            // match the pages.
            override fun onAddFavoriteItemClick(position: Int, favorite: Boolean) {
                (presenter as MapsPresenter?)?.addFavoriteItemClick(items[position], favorite)
            }

            override fun openItemScreen(position: Int) {
                (presenter as MapsPresenter?)?.openItemScreen(items[position])
            }

            override fun onShareItemClick(position: Int) {
                (presenter as MapsPresenter?)?.openShareDialog(activity ?: return, items[position])
            }

            override fun onMessagesItemClick(position: Int) {
                (presenter as MapsPresenter?)?.openMessagesScreen(items[position])
            }

            override fun onImageItemClick(images: List<String>) {
                openGalleryScreen(images)
            }

            override fun onVideoItemClick(video: Video) {
                if (video.isYouTube) {
                    openYouTubeScreen(video.correctLink)
                }
                if (video.isVk) {
                    openUrlInApp(video.correctLink, "com.vkontakte.android",
                            getString(R.string.post_other_video))
                }
            }

            override fun onLinkItemClick(link: String, title: String?) {
                removeMarker()
                openInCustomTab(link)
            }
        })
        pageAdapter?.setFields(presenter.getFields())
        // A page margin is set only when there is more than one card to swipe between.
        if (items.size > 1) view?.vpMain?.pageMargin = resources.getDimensionPixelOffset(R.dimen.root_padding_min)
        view?.vpMain?.adapter = pageAdapter
        // Setting the limit to the item count keeps every page alive while the user swipes.
        view?.vpMain?.offscreenPageLimit = items.size
        // The listener of an earlier call holds its own items, so it goes before this one is added.
        view?.vpMain?.clearOnPageChangeListeners()
        view?.vpMain?.addOnPageChangeListener(object : BasePageChangeListener {
            override fun onPageSelected(position: Int) {
                // Ignores positions outside the list before reading an item.
                if (position < 0 || position > items.size - 1) return
                initTitle(items[position].conflict, items[position].getTitle(localeCode))
            }
        })
    }

    override fun openMessagesScreen(bundle: Bundle) {
        val intent = Intent(activity ?: return, MessagesActivity::class.java)
        intent.putExtras(bundle)
        activityCallback.openResultActivity(intent, MessagesActivity.CODE_UPDATE)
    }

    /**
     * Forwards a new message count for a post, for example after the messages screen returns.
     */
    fun updateMessages(count: Int?, idPost: Long?) {
        (presenter as MapsPresenter?)?.updateMessages(count, idPost)
    }

    /**
     * Refreshes the filter tab and empties the map before the presenter reloads the markers.
     */
    override fun updateScreen() {
        initFilters()
        manager?.clearItems()
        map?.clear()
        (presenter as MapsPresenter?)?.updateMaps()
    }

    /**
     * The map is requested first. The date tabs then drop the selection and open the presenter's
     * date dialog, with true for the start and false for the end.
     */
    override fun initListeners() {
        initMapAsync()
        view?.tabStart?.setOnClickListener {
            removeMarker()
            (presenter as MapsPresenter?)?.openDateDialog(activity ?: return@setOnClickListener, true)
        }
        view?.tabEnd?.setOnClickListener {
            removeMarker()
            (presenter as MapsPresenter?)?.openDateDialog(activity ?: return@setOnClickListener, false)
        }
        initFilters()
        view?.tabFilters?.setOnClickListener {
            openFiltersScreen()
        }
    }

    companion object {
        /**
         * Pattern shared by both date tabs in setDate.
         */
        private const val TAG_DATE = "dd.MM.yy"
    }
}
