/*
 * Declares the screen contract for creating or editing an Event. The caller fills the option
 * lists, the date and any existing post data. It then adds images, videos and progress text one by
 * one, and returns address results tagged with an Int type.
 */
package org.soldavio.strikecom.screen.view.post

import android.os.Bundle
import org.soldavio.strikecom.adapter.models.GalleryItem
import org.soldavio.strikecom.net.response.address.BaseAddress
import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.screen.view.base.BaseImageView

interface SendPostView: BaseImageView {
    /**
     * Both clear calls default withEdt to true, so a call without arguments passes true.
     */
    fun clearRegion(withEdt: Boolean = true)
    fun clearArea(withEdt: Boolean = true)
    fun initData(item: Event?)
    fun initImagesVideos(items: MutableList<GalleryItem>)
    fun setTypes(data: List<FieldItem>)
    fun setCountries(data: List<FieldItem>)
    fun setNetworks(data: List<FieldItem>)
    fun setIndustries(data: List<FieldItem>)
    fun setCauses(data: List<FieldItem>)
    fun setStatuses(data: List<FieldItem>)
    fun setResults(data: List<FieldItem>)
    fun setDate(date: Long?)
    /**
     * The admin flag is passed on send, so the implementation can respond differently for admins.
     */
    fun onSend(isAdmin: Boolean)
    fun updateKind(id: Int)
    /**
     * This call only toggles whether sending is active and is separate from onSend.
     */
    fun onSendActive(isActive: Boolean)
    fun addImageToAdapter(img: String)
    fun addVideoToAdapter(link: String)
    fun onProgress(progress: String)
    fun onAddress(result: List<BaseAddress>, type: Int)
    fun openLocationScreen(bundle: Bundle)
    fun openOldPostScreen(bundle: Bundle)
    fun openUpdateInfoPostScreen(bundle: Bundle)
    fun initOldPost(item: List<Event>)
}
