/*
 * Holds map filter choices (result ids, reason ids, a date range and a location circle) and turns
 * them into query-ready values: seconds for dates, comma-joined strings for lists, and null where
 * nothing is chosen.
 */
package org.soldavio.strikecom.model

import com.google.gson.GsonBuilder

class FilterMap {
    var results = mutableListOf<Long>()
    var reasons = mutableListOf<Long>()

    var dateStart: Long? = null
    var dateEnd: Long? = null

    val start: Long?
        get() = if (dateStart === null) null else dateStart!! / 1000

    val end: Long?
        get() = if (dateEnd === null) null else dateEnd!! / 1000

    var latitude: Double? = null
    var longitude: Double? = null

    var radius: Int? = null

    /**
     * The date range is not checked, so a filter with only dates set still counts as default.
     */
    fun isDefault(): Boolean {
        return results.isEmpty() && reasons.isEmpty()
                && radius == null && latitude == null && longitude == null
    }

    fun toJson(): String {
        val gson = GsonBuilder().create()
        return gson.toJson(this, FilterMap::class.java)
    }

    val lat: Double?
        get() = if (radius == null) null else latitude

    val lng: Double?
        get() = if (radius == null) null else longitude

    val reason: String?
        get() = if (reasons.isEmpty()) null else reasons.joinToString(separator = ",")

    val result: String?
        get() = if (results.isEmpty()) null else results.joinToString(separator = ",")

}
