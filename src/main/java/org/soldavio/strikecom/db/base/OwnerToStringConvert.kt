/*
 * Stores an Owner as its Gson JSON text and parses it back; a null Owner is written as an empty
 * string, and a null column reads back as null.
 */
package org.soldavio.strikecom.db.base

import androidx.room.TypeConverter
import com.google.gson.Gson
import org.soldavio.strikecom.net.response.comment.Owner

class OwnerToStringConvert {

    @TypeConverter
    fun fromObject(item: Owner?): String {
        return item?.let {
            return Gson().toJson(item, Owner::class.java) ?: ""
        } ?: ""
    }

    @TypeConverter
    fun toObject(item: String?): Owner? {
        return item?.let {
            Gson().fromJson(item, Owner::class.java)
        }
    }
}
