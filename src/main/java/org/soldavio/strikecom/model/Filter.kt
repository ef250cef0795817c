/*
 * Extends the push filter's type and region choice with dates, statuses, industries, tags, a kind
 * flag, full-text search and a location circle. Each choice is exposed in query-ready form:
 * seconds for dates, comma-joined id strings for lists, and null for anything unset.
 */
package org.soldavio.strikecom.model

import com.google.gson.GsonBuilder

class Filter : FilterPush() {
    var dateStart: Long? = null
    var dateEnd: Long? = null
    var isDate: Boolean = false
    var statuses = mutableListOf<Long>()
    var industries = mutableListOf<Long>()
    var tags = mutableListOf<String>()
    var kind: Boolean? = null

    var fulltext: String? = null

    /**
     * Dates are held in milliseconds; integer division turns 1700000123 ms into 1700000 s and
     * drops the remainder.
     */
    val start: Long?
        get() = if (dateStart === null) null else dateStart!! / 1000

    val end: Long?
        get() = if (dateEnd === null) null else dateEnd!! / 1000

    var latitude: Double? = null
    var longitude: Double? = null
    var radius: Int? = null

    // Comma-separated industry ids, or null when none are selected
    fun getIndustries(): String? {
        return if (industries.isEmpty()) null else industries.joinToString(separator = ",")
    }

    val status: String?
        get() = if (statuses.isEmpty()) null else statuses.joinToString(separator = ",")

    /**
     * Coordinates are only reported when a radius is set, so a point without a radius sends no
     * location.
     */
    val lat: Double?
        get() = if (radius == null) null else latitude

    val lng: Double?
        get() = if (radius == null) null else longitude

    val tag: String?
        get() = if (tags.isEmpty()) null else tags.joinToString(separator = ",")

    /**
     * Regions are not part of this check; isDefaultRegion covers them separately.
     */
    override fun isDefault(): Boolean {
        return (kind == null) && !isDate &&
                dateStart == null && dateEnd == null &&
                tags.isEmpty() && types.isEmpty() && statuses.isEmpty() && industries.isEmpty()
                && radius == null && latitude == null && longitude == null && fulltext.isNullOrEmpty()
    }

    override fun toJson(): String {
        val gson = GsonBuilder().create()
        return gson.toJson(this, Filter::class.java)
    }
}
