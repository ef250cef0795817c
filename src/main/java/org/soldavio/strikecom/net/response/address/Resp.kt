/*
 * Response body node holding the GeoObjectCollection that getAddress searches.
 */
package org.soldavio.strikecom.net.response.address

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Resp {
    @SerializedName("GeoObjectCollection")
    @Expose
    var geoObjectCollection: GeoObjectCollection? = null
}
