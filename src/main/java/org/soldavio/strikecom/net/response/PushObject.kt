/*
 * Gson model of a push payload carrying per-language titles, an event type, its creator, a region
 * and an optional position. Callers read latLng for a map point and call getTitle with a language
 * code compared against the Setting.Default constants.
 */
package org.soldavio.strikecom.net.response

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.soldavio.strikecom.util.Setting

class PushObject {

    /**
     * Gson fills the default title from any of these keys when present.
     */
    @Expose
    @SerializedName("titleRu", alternate = ["messageRu", "title"])
    var title: String? = null
    @Expose
    @SerializedName("titleEs", alternate = ["messageEs"])
    var titleEs: String? = null
    @Expose
    @SerializedName("titleEn", alternate = ["messageEn"])
    var titleEn: String? = null
    @Expose
    @SerializedName("titleDe", alternate = ["messageDe"])
    var titleDe: String? = null
    @Expose
    @SerializedName("eventTypeId")
    var eventTypeId: Long? = null
    @Expose
    @SerializedName("creatorId")
    var creatorId: String? = null
    @Expose
    @SerializedName("creatorName")
    var creatorName: String? = null
    @Expose
    @SerializedName("lat")
    var lat: Double? = null
    @Expose
    @SerializedName("lng")
    var lng: Double? = null
    @Expose
    @SerializedName("regionId")
    var regionId: Long? = null
    @Expose
    @SerializedName("id")
    var id: String? = null
    @Expose
    @SerializedName("type")
    var kind: String? = null

    constructor()

    /**
     * @return LatLng of PushObject
     */
    val latLng: LatLng?
        get() {
            // A point is built only when both coordinates arrived; if either is missing the result
            // is null.
            if (lat != null && lng != null) {
                return LatLng(lat!!, lng!!)
            }
            return null
        }

    /**
     * Tries the requested language, then the default title, then the remaining languages; e.g.
     * with lang equal to Setting.Default.DE, titleDe null and title null, titleEn is returned if
     * set.
     */
    fun getTitle(lang: String): String? {
        val defaultTitle = title
        return when (lang) {
            Setting.Default.EN -> titleEn ?: defaultTitle ?: titleEs ?: titleDe
            Setting.Default.DE -> titleDe ?: defaultTitle ?: titleEn ?: titleEs
            Setting.Default.ES, Setting.Default.GL -> titleEs ?: defaultTitle ?: titleEn ?: titleDe
            else -> defaultTitle ?: titleEn ?: titleEs ?: titleDe
        }
    }
}
