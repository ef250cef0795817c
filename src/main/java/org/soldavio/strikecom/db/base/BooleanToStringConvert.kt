/*
 * Stores booleans as text; reading yields true only for "true" in any letter case, and false
 * otherwise.
 */
package org.soldavio.strikecom.db.base

import androidx.room.TypeConverter

class BooleanToStringConvert {

    @TypeConverter
    fun fromObject(item: Boolean): String {
        return item.toString()
    }

    @TypeConverter
    fun toObject(s: String): Boolean {
        return s.toBoolean()
    }
}
