/*
 * Stores a string list as one ';'-joined column, so ["a","b"] becomes "a;b"; an empty or null
 * column reads back as an empty list.
 */
package org.soldavio.strikecom.db.base

import androidx.room.TypeConverter

class ListStringToStringConvert {

    @TypeConverter
    fun fromObject(list: List<String>): String {
        return list.joinToString(separator = ";")
    }

    @TypeConverter
    fun toObject(item: String?): List<String> {
        return if (item == null || item.isEmpty()) {
            ArrayList()
        } else {
            return item.split(";").toMutableList()
        }
    }
}
