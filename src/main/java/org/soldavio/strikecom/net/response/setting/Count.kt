/*
 * Holds counts of complaint comments and of unpublished news and events, read from the JSON
 * response.
 */
package org.soldavio.strikecom.net.response.setting

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Count {
    @SerializedName("complaintCommentsCount")
    @Expose
    var complain: Int = 0

    @SerializedName("nonpublishedNewsCount")
    @Expose
    var news: Int = 0

    @SerializedName("nonpublishedEventsCount")
    @Expose
    var event: Int = 0

    /**
     * Combined unpublished total; for example, 3 news plus 2 events gives 5.
     */
    fun getPosts(): Int = news + event
}
