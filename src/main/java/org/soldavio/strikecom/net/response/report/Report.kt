/*
 * Gson-mapped report response that groups conflict counts by country, district, industry, reason,
 * result and type, and adds two-level breakdowns of results, reasons and types per type or
 * industry. Every collection defaults to empty and the counter to 0. Because the class has a
 * no-argument constructor, a key missing from the JSON leaves those defaults in place.
 */
package org.soldavio.strikecom.net.response.report

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Report {
    @SerializedName("countByCountries")
    @Expose
    val countByCountries: List<ReportBase> = emptyList()

    @SerializedName("conflictsBeganBeforeDateFromCount")
    @Expose
    var conflictsBeganBeforeDateFromCount: Int = 0
        /**
         * Only Gson's reflective field writes set this value; Kotlin callers can read it but
         * cannot assign it.
         */
        private set

    @SerializedName("countByDistricts")
    @Expose
    val countByDistricts: Map<String, Int> = emptyMap()

    @SerializedName("specificCountByDistricts")
    @Expose
    val specificCountByDistricts: Map<String, Double> = emptyMap()

    @SerializedName("countByIndustries")
    @Expose
    val countByIndustries: List<ReportBase> = emptyList()

    @SerializedName("countByReasons")
    @Expose
    val countByReasons: List<ReportBase> = emptyList()

    @SerializedName("countByResults")
    @Expose
    val countByResults: List<ReportBase> = emptyList()

    @SerializedName("countByTypes")
    @Expose
    val countByTypes: List<ReportBase> = emptyList()

    @SerializedName("countByResultsByTypes")
    @Expose
    val countByResultsByTypes: List<ReportItem> = emptyList()

    @SerializedName("countByResultsByIndustries")
    @Expose
    val countByResultsByIndustries: List<ReportItem> = emptyList()

    @SerializedName("countByReasonsByIndustries")
    @Expose
    val countByReasonsByIndustries: List<ReportItem> = emptyList()

    @SerializedName("countByTypesByIndustries")
    @Expose
    val countByTypesByIndustries: List<ReportItem> = emptyList()
}
