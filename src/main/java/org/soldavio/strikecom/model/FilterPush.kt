/*
 * Base filter that holds the selected type ids and region ids, with comma-joined string forms that
 * become null when empty; Filter extends it and widens isDefault and toJson.
 */
package org.soldavio.strikecom.model

import com.google.gson.GsonBuilder

open class FilterPush {
    var types = mutableListOf<Long>()
    var regions: MutableList<Long>? = mutableListOf()

    // Comma-separated region ids, or null when none are selected
    fun getRegions(): String? {
        // Regions are nullable, so both null and an empty list give null; for example, [1, 4]
        // gives "1,4".
        return if (regions.isNullOrEmpty()) null else regions?.joinToString(separator = ",") ?: ""
    }

    val type: String?
        get() = if (types.isEmpty()) null else types.joinToString(separator = ",")

    open fun isDefault(): Boolean {
        return types.isEmpty()
    }

    open fun isDefaultRegion(): Boolean {
        return regions.isNullOrEmpty()
    }

    open fun toJson(): String {
        val gson = GsonBuilder().create()
        return gson.toJson(this, FilterPush::class.java)
    }

}
