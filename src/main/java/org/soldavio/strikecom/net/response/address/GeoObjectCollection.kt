package org.soldavio.strikecom.net.response.address

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GeoObjectCollection {
    @SerializedName("featureMember")
    @Expose
    var featureMember: List<FeatureMember> = ArrayList()

    /**
     * Only the first member counts; later matches are ignored.
     */
    fun getAddress(): String? {
        // Gson may leave the list null despite the declared type
        if (featureMember.isNullOrEmpty()) return null
        return featureMember[0].geoObject?.metaDataProperty?.geocoderMetaData?.address
    }

}
