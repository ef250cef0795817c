/*
 * Gson body for creating a conflict: titles in three languages, location, a date range, the
 * company, and ids for industry, result, reason and parent event. The two-argument constructor
 * copies all of these from a Conflict and a Content. The single-argument one copies only the
 * titles and leaves every other field null. Gson omits null fields by default, so unset values are
 * not sent.
 */
package org.soldavio.strikecom.net.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.soldavio.strikecom.net.response.post.Conflict
import org.soldavio.strikecom.net.response.post.Content

class SendConflictRequest {

    @SerializedName("titleRu")
    @Expose
    var titleRu: String? = null

    @SerializedName("titleEn")
    @Expose
    var titleEn: String? = null

    @SerializedName("titleEs")
    @Expose
    var titleEs: String? = null

    @SerializedName("latitude")
    @Expose
    var lat: Double? = null

    @SerializedName("longitude")
    @Expose
    var lng: Double? = null

    @SerializedName("dateFrom")
    @Expose
    var dateFrom: Long? = null

    @SerializedName("dateTo")
    @Expose
    var dateTo: Long? = null

    @SerializedName("companyName")
    @Expose
    var companyName: String? = null

    @SerializedName("industryId")
    @Expose
    var industryId: Long? = null

    @SerializedName("conflictResultId")
    @Expose
    var result: Long? = null

    @SerializedName("conflictReasonId")
    @Expose
    var cause: Long? = null

    @SerializedName("parentEventId")
    @Expose
    var parentEventId: Long? = null

    /**
     * Either argument may be null. With a null disput, dateStart == 0L is false and
     * disput?.dateStart is null, so dateFrom stays null. With dateStart 0 and dateEnd 5, dateFrom
     * is null and dateTo is 5.
     */
    constructor(disput: Conflict?, desc: Content?) {
        titleRu = desc?.title
        titleEn = desc?.titleEn
        titleEs = desc?.titleEs
        lat = disput?.lat
        lng = disput?.lng
        // A zero date means "not set" and is sent as null
        dateFrom = if (disput?.dateStart == 0L) null else disput?.dateStart
        dateTo = if (disput?.dateEnd == 0L) null else disput?.dateEnd
        companyName = disput?.company
        industryId = disput?.industryId
        result = disput?.result
        cause = disput?.cause
        // The conflict's branchId is sent as parentEventId.
        parentEventId = disput?.branchId
    }

    /**
     * The titles-only form: all location, date and id fields stay null and are left out of the
     * JSON.
     */
    constructor(desc: Content?) {
        titleRu = desc?.title
        titleEn = desc?.titleEn
        titleEs = desc?.titleEs
    }
}
