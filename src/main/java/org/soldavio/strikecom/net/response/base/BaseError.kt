/*
 * Gson target for an error body: the text arrives under "message" or "err", and any further
 * messages arrive under "errors".
 */
package org.soldavio.strikecom.net.response.base

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Класс для статусов ошибок
 */
class BaseError {

    @Expose
    @SerializedName(value = "message", alternate = ["err"])
    var err: String? = null
    @Expose
    @SerializedName("errors")
    var errors: ArrayList<String>? = arrayListOf()

}
