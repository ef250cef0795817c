/*
 * Holds the single string Gson reads from the JSON key large.
 */
package org.soldavio.strikecom.net.response.generate

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Image {

    @SerializedName("large")
    @Expose
    var large: String? = null

}
