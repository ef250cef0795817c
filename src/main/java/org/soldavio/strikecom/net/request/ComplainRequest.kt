/*
 * Gson body for a complaint, sending only the constructor's id as claimTypeId.
 */
package org.soldavio.strikecom.net.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ComplainRequest(id: Long?) {

    @SerializedName("claimTypeId")
    @Expose
    var id: Long? = id
}
