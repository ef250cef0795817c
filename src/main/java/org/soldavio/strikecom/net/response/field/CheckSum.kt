/*
 * Holds the single checksum string that Gson reads from the JSON key checkSum.
 */
package org.soldavio.strikecom.net.response.field

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CheckSum {

    @Expose
    @SerializedName("checkSum")
    var checkSum: String? = null
}
