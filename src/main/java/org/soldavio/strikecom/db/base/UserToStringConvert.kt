/*
 * Stores a User as its Gson JSON text and parses it back; a null User is written as an empty
 * string, and a null column reads back as null.
 */
package org.soldavio.strikecom.db.base

import androidx.room.TypeConverter
import com.google.gson.Gson
import org.soldavio.strikecom.net.response.comment.User

class UserToStringConvert {

    @TypeConverter
    fun fromObject(item: User?): String {
        return item?.let {
            return Gson().toJson(item, User::class.java) ?: ""
        } ?: ""
    }

    @TypeConverter
    fun toObject(item: String?): User? {
        return item?.let {
            Gson().fromJson(item, User::class.java)
        }
    }
}
