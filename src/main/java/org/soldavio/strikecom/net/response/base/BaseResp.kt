/*
 * Generic Gson wrapper for a server reply that carries a code, a message, a version and a data
 * payload of type T; outside code cannot set any of them.
 */
package org.soldavio.strikecom.net.response.base

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Ответ сервера с данными [T]
 *
 */
class BaseResp<T> {
    @Expose
    @SerializedName("code")
    private var code: Int? = null
    @Expose
    @SerializedName("message")
    var message: String? = null
        private set
    @Expose
    @SerializedName(value = "version", alternate = ["status"])
    private var versionValue: Long? = 0
    @Expose
    @SerializedName("data")
    var data: T? = null
        private set

    fun getSuccess(): Int? {
        return code
    }

    /**
     * A missing or null version, read from either "version" or "status", is reported as 0.
     */
    fun getVersion(): Long {
        return versionValue ?: 0
    }
}
