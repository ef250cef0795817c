/*
 * Gson-parsed upload result whose link reads as an empty string when missing.
 */
package org.soldavio.strikecom.net.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ImgUpload {

    val link: String
        get() = _link ?: ""

    @Expose
    @SerializedName("link")
    private val _link: String? = null

}
