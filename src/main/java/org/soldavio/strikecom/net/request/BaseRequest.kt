/*
 * Gson request base class carrying an optional uuid field.
 */
package org.soldavio.strikecom.net.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class BaseRequest() {
    @SerializedName("uuid")
    @Expose
    var uuid: String? = null

    /**
     * A null uuid returns early, leaving the field null.
     */
    constructor(uuid: String?) : this() {
        uuid ?: return
        this.uuid = uuid
    }
}
