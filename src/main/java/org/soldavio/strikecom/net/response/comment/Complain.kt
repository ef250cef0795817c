/*
 * Holds one complaint type id and how often it was filed, mapped by Gson from claimTypeId and
 * claimsCount; Comment parcels each one as this JSON.
 */
package org.soldavio.strikecom.net.response.comment

import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Complain {

    @Expose
    @SerializedName("claimTypeId")
    var serverId: Long = 0
    @Expose
    @SerializedName("claimsCount")
    var count: Int = 0

    constructor(serverId: Long) {
        this.serverId = serverId
        count = 1
    }

    constructor()

    fun toJson(): String =GsonBuilder().create().toJson(this, Complain::class.java)
}
