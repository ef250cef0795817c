/*
 * Edits push notification settings: the master switch, news and event pushes, radius, map point,
 * regions and event types. Edits go only into this presenter's fields and the FilterPush copy
 * until update() runs. update() then writes them to the setting store, subscribes to or leaves
 * messaging topics, and saves the filter. initData fetches the messaging token in the background,
 * fills the view from stored values and loads the type list from the fields database. The token is
 * sent to the server only while pushes are on and a user is signed in.
 */
package org.soldavio.strikecom.screen.presenter.setting

import android.content.Context
import android.os.Bundle
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.messaging.FirebaseMessaging
import org.soldavio.strikecom.db.fields.FieldDbService
import org.soldavio.strikecom.model.FilterPush
import org.soldavio.strikecom.net.manager.user.UserManager
import org.soldavio.strikecom.net.request.UpdateUserRequest
import org.soldavio.strikecom.net.response.setting.UserInfo
import org.soldavio.strikecom.screen.presenter.base.BasePresenter
import org.soldavio.strikecom.screen.view.setting.SettingPushView
import org.soldavio.strikecom.util.Setting

class SettingPushPresenter(view: SettingPushView) : BasePresenter(view), UserManager.UserListener {
    /**
     * These start as true and -1, and initData does not load them from the store; they change only
     * through updatePush, updateNewsPush, updatePostPush and setRadius.
     */
    private var push: Boolean = true
    private var pushPost: Boolean = true
    private var pushNews: Boolean = true

    /**
     * Stays null until the token task in initData succeeds; updateToken sends whatever value is
     * here at that moment.
     */
    private var tokenFcm: String? = null

    private var radius: Int = -1
    private var llSelected: LatLng? = null
    private val types: MutableList<Long> = ArrayList()

    private var filter: FilterPush? = null

    private val dbManager: FieldDbService = FieldDbService(db.fieldDao())

    private fun baseSubscribeTopic() {
        setting.setSubsPush(push)
        setting.setPostPush(pushPost)
        setting.setNewsPush(pushNews)
        setting.radius = radius
        // With no point chosen, 0.0 is stored for both coordinates.
        setting.setLat(llSelected?.latitude ?: .0)
        setting.setLng(llSelected?.longitude ?: .0)
        // Saved before subscribeTopic, because subscribeTopic reads the flags back from the
        // setting store, not from these fields.
        setting.saveAll()
        subscribeTopic()
    }

    private fun initTypes() {
        FieldDbService(db.fieldDao()).loadListByType(Setting.Param.TABLE_TYPES){
            (view as? SettingPushView)?.setTypes(it)
            // Runs inside the database callback, after initData has set filter, so the stored type
            // ids can be marked in the list the view has just received.
            setTypes(filter?.types ?: ArrayList())
            (view as? SettingPushView)?.setTypesSelec(types)
        }
    }

    private fun subscribeTopic() {
        val fbm = FirebaseMessaging.getInstance()
        if (setting.isSubsPush()) {
            if (setting.isUserAdmin()) {
                fbm.subscribeToTopic(Setting.Param.ADMIN)
            }
            if (setting.isNewsPush()){
                val topic = when (setting.language) {
                    Setting.Default.EN -> Setting.Param.NEWS_EN
                    Setting.Default.DE -> Setting.Param.NEWS_DE
                    Setting.Default.ES, Setting.Default.GL -> Setting.Param.NEWS_ES
                    else -> Setting.Param.NEWS_RU
                }
                fbm.subscribeToTopic(topic)
            } else Setting.Param.NEWS_TOPICS.forEach { fbm.unsubscribeFromTopic(it) }
            if(setting.isPostPush()){
                val topic = when (setting.language) {
                    Setting.Default.EN -> Setting.Param.EVENT_EN
                    Setting.Default.DE -> Setting.Param.EVENT_DE
                    Setting.Default.ES, Setting.Default.GL -> Setting.Param.EVENT_ES
                    else -> Setting.Param.EVENT_RU
                }
                fbm.subscribeToTopic(topic)
            } else Setting.Param.EVENT_TOPICS.forEach { fbm.unsubscribeFromTopic(it) }
            // The server learns the token only on this branch; with pushes off, no request goes
            // out.
            updateToken()
        } else {
            if (setting.isUserAdmin()) {
                fbm.unsubscribeFromTopic(Setting.Param.ADMIN)
            }
            fbm.unsubscribeFromTopic(Setting.Param.NEWS_EN)
            fbm.unsubscribeFromTopic(Setting.Param.NEWS_ES)
            fbm.unsubscribeFromTopic(Setting.Param.NEWS_RU)
            fbm.unsubscribeFromTopic(Setting.Param.NEWS_DE)

            fbm.unsubscribeFromTopic(Setting.Param.EVENT_EN)
            fbm.unsubscribeFromTopic(Setting.Param.EVENT_DE)
            fbm.unsubscribeFromTopic(Setting.Param.EVENT_ES)
            fbm.unsubscribeFromTopic(Setting.Param.EVENT_RU)
        }
    }

    private fun updateToken(){
        // Users without a session have no auth token to send, so the request is skipped.
        if (setting.isNoAuth){
            return
        }
        val params = UpdateUserRequest()
        params.fcm = tokenFcm
        val userManager = UserManager(api, this)
        userManager.updateFcm(setting.getCode(), params, setting.authToken)
    }

    override fun initData(context: Context, bundle: Bundle?, arguments: Bundle?) {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { tokenFcm = it }

        (view as? SettingPushView)?.initPush(setting.isSubsPush())
        (view as? SettingPushView)?.initPush(setting.isNewsPush(), setting.isPostPush(), setting.radius)
        // Non-null from here on unless setCoordinate(null) is called later.
        llSelected = LatLng(setting.getLat().toDouble(), setting.getLng().toDouble())
        filter = setting.getFilterPush()
        (view as? SettingPushView)?.setRegions(filter?.regions ?: ArrayList())
        initTypes()
    }

    fun updatePush(push: Boolean) {
        this.push = push
    }

    fun updateNewsPush(push: Boolean){
        this.pushNews = push
    }

    fun updatePostPush(push: Boolean){
        this.pushPost = push
    }

    fun setRadius(radius: Int) {
        this.radius = radius
    }

    fun setCoordinate(latLng: LatLng?) {
        llSelected = latLng
    }

    fun updatePosition(){
        val latLng = llSelected
        if (latLng != null){
            // Zoom level 1 is about world scale, so the camera centres on the point without
            // closing in on it.
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 1F)
            (view as? SettingPushView)?.initMyLocation(cameraUpdate)
        }
    }

    fun setRegions(ids: List<Long>) {
        // Does nothing if no filter was read from the store.
        filter?.regions = ids.toMutableList()
    }

    fun setTypes(tags: List<Long>){
        // Replaces the whole selection, so duplicates from earlier calls do not build up.
        types.clear()
        types.addAll(tags)
    }

    fun update() {
        baseSubscribeTopic()
        filter?.types = types
        // With no filter, the method returns here: the push flags are already saved, but the view
        // gets no onSaved.
        setting.setFilter(filter ?: return)
        (view as? SettingPushView)?.onSaved()
    }

    override fun onLoad(user: UserInfo?) {
    }
}
