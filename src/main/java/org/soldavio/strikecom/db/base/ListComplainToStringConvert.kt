/*
 * Packs a Complain list into one column as the elements' toJson texts joined by ';', and reads it
 * back by splitting on ';' and parsing each part with Gson.
 */
package org.soldavio.strikecom.db.base

import androidx.room.TypeConverter
import com.google.gson.Gson
import org.soldavio.strikecom.net.response.comment.Complain

class ListComplainToStringConvert {

    @TypeConverter
    fun fromObject(list: List<Complain>?): String {
        if (list == null) {
            return ""
        }
        val sb = StringBuilder()
        var i: Int = 0
        val size = list.size
        if (size > 0) {
            // The separator goes before every element except the first, so items a and b give
            // "a;b".
            do {
                val next = i + 1
                if (i > 0) {
                    sb.append(";");
                }
                sb.append(list.get(i).toJson())
                i = next
            } while (next < size)
        }
        return sb.toString()
    }

    @TypeConverter
    fun toObject(item: String?): List<Complain>? {
        // A null list was written as "", so it reads back as an empty list rather than null.
        return if (item == null || item.isEmpty()) {
            ArrayList()
        } else {
            val items = item.split(";").toMutableList()
            return items.map {
                Gson().fromJson(it, Complain::class.java)
            }
        }
    }
}
