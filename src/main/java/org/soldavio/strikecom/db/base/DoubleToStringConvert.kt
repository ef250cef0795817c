package org.soldavio.strikecom.db.base

import androidx.room.TypeConverter

class DoubleToStringConvert {
    @TypeConverter
    fun fromObject(item: Double?): String? {
        return item?.toString()
    }

    @TypeConverter
    fun toObject(item: String?): Double? {
        // Null stays null; text that is not a number throws NumberFormatException.
        return item?.toDouble()
    }
}
