/*
 * Geo object node that carries only its metadata property from the JSON.
 */
package org.soldavio.strikecom.net.response.address

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GeoObject {
    @SerializedName("metaDataProperty")
    @Expose
    var metaDataProperty: MetaDataProperty? = null

}
