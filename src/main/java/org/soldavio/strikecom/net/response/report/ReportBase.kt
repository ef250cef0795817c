/*
 * One counted entry of a report: an id under whichever key its breakdown uses, a count, and an
 * unannotated display name.
 */
package org.soldavio.strikecom.net.response.report

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ReportBase {
    @SerializedName(value = "countryId", alternate = ["districtId", "industryId", "typeId", "reasonId", "resultId"])
    @Expose
    var serverId: Long? = null

    @SerializedName("count")
    @Expose
    var count: Int = 0

    var name: String? = ""
}
