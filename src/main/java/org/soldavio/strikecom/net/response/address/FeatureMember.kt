/*
 * Wraps one GeoObject entry of the response's featureMember list.
 */
package org.soldavio.strikecom.net.response.address

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FeatureMember {
    @SerializedName("GeoObject")
    @Expose
    var geoObject: GeoObject? = null
}
