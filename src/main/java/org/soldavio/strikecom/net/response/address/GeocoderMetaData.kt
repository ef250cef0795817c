/*
 * Leaf node whose JSON text field supplies the resolved address string.
 */
package org.soldavio.strikecom.net.response.address

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GeocoderMetaData {
    @SerializedName("text")
    @Expose
    var address: String? = null
}
