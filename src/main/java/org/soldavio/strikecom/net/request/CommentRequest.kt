/*
 * Gson body for a comment: its text and a photoUrls list, which starts empty.
 */
package org.soldavio.strikecom.net.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CommentRequest {

    @SerializedName("content")
    @Expose
    var content: String? = null

    @SerializedName("photoUrls")
    @Expose
    var images: MutableList<String?> = mutableListOf()
}
