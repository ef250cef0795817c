/*
 * Stores a Video list in one column as the elements' toJson texts joined by ';', and reads it back
 * by having Gson parse the whole text as one JSON array.
 */
package org.soldavio.strikecom.db.base

import androidx.room.TypeConverter
import com.google.gson.Gson
import org.soldavio.strikecom.net.response.post.Video

class ListVideoToStringConvert {

    @TypeConverter
    fun fromObject(list: List<Video>?): String {
        if (list == null) {
            return ""
        }
        val sb = StringBuilder()
        var i: Int = 0
        val size = list.size
        if (size > 0) {
            do {
                val next = i + 1
                // Separators go only between elements: videos v and w give "v;w", which toObject
                // reads as "[v;w]".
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
    fun toObject(item: String?): List<Video>? {
        // A null list is written as "" and comes back as an empty list.
        return if (item == null || item.isEmpty()) {
            ArrayList()
        } else {
            // Read as one array: Gson reads leniently, where ';' parts array elements, so a ';' inside
            // a link stays in its string.
            return Gson().fromJson("[$item]", Array<Video>::class.java).toList()
        }
    }
}
