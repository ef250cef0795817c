/*
 * User profile parsed from JSON, with roles, favourite event and news ids, and a reward value.
 * Admin status is derived from the roles list rather than stored.
 */
package org.soldavio.strikecom.net.response.setting

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UserInfo {
    @SerializedName("id")
    @Expose
    var id: Long? = null

    @SerializedName("uuid")
    @Expose
    var uuid: String? = null

    @SerializedName("fcm")
    @Expose
    var fcm: String? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("email")
    @Expose
    var email: String? = null

    @SerializedName("imageUrl")
    @Expose
    var image: String? = null

    @SerializedName("roles")
    @Expose
    var roles: List<String> = ArrayList()

    /**
     * Holds only ids, not full event objects.
     */
    @SerializedName("favouriteEvents")
    @Expose
    var events: List<Long> = ArrayList()

    @SerializedName("favouriteNews")
    @Expose
    var news: List<Long> = ArrayList()

    @SerializedName("reward")
    @Expose
    var reward: Int = 0

    /**
     * The match is exact and case-sensitive: ["USER", "ADMIN"] gives true, while ["admin"] gives
     * false.
     */
    val isAdmin: Boolean
        get() = roles.contains("ADMIN")
}
