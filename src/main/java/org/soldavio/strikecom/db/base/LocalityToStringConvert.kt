/*
 * Stores a Locality as its Gson JSON text and parses it back; a null Locality is written as an
 * empty string, and a null column reads back as null.
 */
package org.soldavio.strikecom.db.base

import androidx.room.TypeConverter
import com.google.gson.Gson
import org.soldavio.strikecom.net.response.post.Locality

class LocalityToStringConvert {

    @TypeConverter
    fun fromObject(item: Locality?): String {
        return item?.let {
            return Gson().toJson(item, Locality::class.java) ?: ""
        } ?: ""
    }

    @TypeConverter
    fun toObject(item: String?): Locality? {
        return item?.let {
            Gson().fromJson(item, Locality::class.java)
        }
    }
}
