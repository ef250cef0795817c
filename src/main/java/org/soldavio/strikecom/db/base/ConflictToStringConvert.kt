/*
 * Stores a Conflict as its Gson JSON text and parses it back; a null Conflict is written as an
 * empty string, and a null column reads back as null.
 */
package org.soldavio.strikecom.db.base

import androidx.room.TypeConverter
import com.google.gson.Gson
import org.soldavio.strikecom.net.response.post.Conflict

class ConflictToStringConvert {

    @TypeConverter
    fun fromObject(item: Conflict?): String {
        return item?.let {
            return Gson().toJson(item, Conflict::class.java) ?: ""
        } ?: ""
    }

    @TypeConverter
    fun toObject(item: String?): Conflict? {
        return item?.let {
            Gson().fromJson(item, Conflict::class.java)
        }
    }
}
