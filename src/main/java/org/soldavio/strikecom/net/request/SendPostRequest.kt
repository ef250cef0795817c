/*
 * Gson body for submitting a post. It holds titles and content in four languages, a date, a
 * location and locality, photo URLs, videos, tags, status and type ids, publishTo target ids and
 * the owning conflictId. Every field starts null and is filled in by the caller after
 * construction. The choice of constructor only decides whether published is sent.
 */
package org.soldavio.strikecom.net.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.soldavio.strikecom.net.response.post.Video

class SendPostRequest {
    @SerializedName("conflictId")
    @Expose
    var conflictId: Long? = null

    @SerializedName("contentDe")
    @Expose
    var contentDe: String? = null

    @SerializedName("contentEn")
    @Expose
    var contentEn: String? = null

    @SerializedName("contentEs")
    @Expose
    var contentEs: String? = null

    @SerializedName("contentRu")
    @Expose
    var contentRu: String? = null

    @SerializedName("date")
    @Expose
    var date: Long? = null

    /**
     * Sent under photoUrls, the same key CommentRequest uses for its images.
     */
    @SerializedName("photoUrls")
    @Expose
    var images: List<String>? = null

    @SerializedName("latitude")
    @Expose
    var lat: Double? = null

    /**
     * Sent under the key sourceLink.
     */
    @SerializedName("sourceLink")
    @Expose
    var link: String? = null

    @SerializedName("longitude")
    @Expose
    var lng: Double? = null

    @SerializedName("localityId")
    @Expose
    var localityId: Long? = null

    /**
     * Serialized as a JSON array of numeric ids.
     */
    @SerializedName("publishTo")
    @Expose
    var publishTo: List<Long>? = null

    @SerializedName("eventStatusId")
    @Expose
    var status: Long? = null

    @SerializedName("tags")
    @Expose
    var tags: List<String>? = null

    @SerializedName("titleDe")
    @Expose
    var titleDe: String? = null

    @SerializedName("titleEn")
    @Expose
    var titleEn: String? = null

    @SerializedName("titleEs")
    @Expose
    var titleEs: String? = null

    @SerializedName("titleRu")
    @Expose
    var titleRu: String? = null

    @SerializedName("eventTypeId")
    @Expose
    var type: Long? = null

    @SerializedName("videos")
    @Expose
    var videos: List<Video>? = null

    @SerializedName("published")
    @Expose
    var published: Boolean? = null

    /**
     * Sets only published, so true or false is always written.
     */
    constructor(published: Boolean) {
        this.published = published
    }

    /**
     * Leaves published null, so Gson's default null handling drops it from the JSON.
     */
    constructor()
}
