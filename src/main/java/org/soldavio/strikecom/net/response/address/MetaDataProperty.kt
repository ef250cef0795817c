/*
 * Intermediate node linking a geo object to its GeocoderMetaData in the JSON.
 */
package org.soldavio.strikecom.net.response.address

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MetaDataProperty {
    @SerializedName("GeocoderMetaData")
    @Expose
    var geocoderMetaData: GeocoderMetaData? = null
}
