/*
 * Gson-filled pagination block of a list response. BaseListResponse.isLast treats the page as
 * final when lastPage equals currentPage, which also holds when both are absent.
 */
package org.soldavio.strikecom.net.response.base

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Meta {
    @Expose
    @SerializedName("currentPage")
    var currentPage:Int? = null
    @Expose
    @SerializedName("from")
    var from:Int? = null
    @Expose
    @SerializedName("lastPage")
    var lastPage:Int? = null
    @Expose
    @SerializedName("path")
    var path:String? = null
    @Expose
    @SerializedName("perPage")
    var perPage:Int? = null
    @Expose
    @SerializedName("to")
    var to:Int? = null
    @Expose
    @SerializedName("total")
    var total:Int? = null
}
