/*
 * Response root whose getAddress follows the nested objects to the first member's address text, or
 * returns null.
 */
package org.soldavio.strikecom.net.response.address

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Address {
    @SerializedName("response")
    @Expose
    var response: Resp? = null

    fun getAddress() = response?.geoObjectCollection?.getAddress()
}
