/*
 * Gson body that sets the favourite flag of an item by id.
 */
package org.soldavio.strikecom.net.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FavoriteRequest {

    @SerializedName("id")
    @Expose
    var serverId: Long? = 0

    @SerializedName("favourite")
    @Expose
    var favorite: Boolean = false

    /**
     * It has no SerializedName, so Gson writes it under the key position.
     */
    @Expose
    var position: Int = 0

    fun isFavorite(): Boolean = favorite
}
