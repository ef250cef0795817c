/*
 * Pairs an entity id with a nested list of counts, forming the outer level of a two-level
 * breakdown in Report.
 */
package org.soldavio.strikecom.net.response.report

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ReportItem {
    @Expose
    @SerializedName(value = "countryId", alternate = ["districtId", "industryId", "typeId", "reasonId", "resultId"])
    var serverId: Long = 0
        private set

    var name: String? = ""

    /**
     * Any of three keys fills this list.
     */
    @SerializedName(value = "countByResult", alternate = ["countByType", "countByReason"])
    @Expose
    val countBy: List<ReportBase> = emptyList()
}
