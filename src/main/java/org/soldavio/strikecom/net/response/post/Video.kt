/*
 * Describes one media attachment of a post: a link, a preview image and an integer type, read from
 * JSON by Gson and passed through Parcels. The type checks treat a null type as TYPE_OTHER.
 * correctLink and youTubeLink build on idYoutube, which pulls a YouTube id out of a full URL or
 * takes a bare link as the id.
 */
package org.soldavio.strikecom.net.response.post

import android.os.Parcel
import android.os.Parcelable
import android.webkit.URLUtil

import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.regex.Pattern

import kotlin.jvm.JvmField

import org.soldavio.strikecom.adapter.post.PostsFastAdapter

class Video(): Parcelable {
    //Ссылка на видео
    @Expose
    @SerializedName(value = "url")
    var link: String? = null

    //Ссылка на файл iMG
    @Expose
    @SerializedName(value = "previewUrl")
    var image : String? = ""

    //Тип ссылки
    @Expose
    @SerializedName(value = "videoTypeId")
    var type : Int? = null

    /**
     * Reads link, type and image in the order writeToParcel writes them. A null type is written as
     * TYPE_OTHER, so type is never null after unparceling.
     */
    constructor(parcel: Parcel) : this() {
        link = parcel.readString()
        type = parcel.readInt()
        image = parcel.readString()
    }

    /**
     * A bare link is typed TYPE_IMAGE, so isYouTube, isVk and isOther are all false for it.
     */
    constructor(
        link: String
    ): this() {
        this.link = link
        type = TYPE_IMAGE
    }

    constructor(
        link: String,
        type: Int) : this() {
        this.link = link
        this.type = type
    }

    override fun describeContents(): Int {
        return 0
    }

    val isYouTube
        get() = (type ?: TYPE_OTHER) == TYPE_YOUTUBE

    val isVk
        get() = (type ?: TYPE_OTHER) == TYPE_VK

    val isOther
        get() = (type ?: TYPE_OTHER) == TYPE_OTHER

    /**
     * A YouTube video with no id found, or any other video with no link, gives the empty string.
     */
    val correctLink
        get() =  if (isYouTube) idYoutube ?: "" else link ?: ""

    val idYoutube: String?
        get() {
            // Not a URL: the link itself is taken as the id
            if (!URLUtil.isValidUrl(link))
                return link

            val pattern = Pattern.compile(
                "(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/|\\/v\\/|\\/e\\/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%\u200c\u200b2F|youtu.be%2F|%2Fv%2F)[^#\\&\\?\\n]*"
            )
            val matcher = pattern.matcher(link)

            return if (matcher.find())
                matcher.group()
            else null
        }

    /**
     * Builds a thumbnail address from correctLink, which is the empty string when no id is found.
     */
    val youTubeLink
        get() = "https://img.youtube.com/vi/$correctLink${PostsFastAdapter.getEndYouTubePath(0)}"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(link)
        // A null type is stored as TYPE_OTHER, since writeInt takes no null.
        parcel.writeInt(type ?: TYPE_OTHER)
        parcel.writeString(image)
    }

    fun toJson(): String {
        return GsonBuilder()
                .create()
                .toJson(this, Video::class.java)
    }

    companion object {
        const val TYPE_IMAGE = -2
        const val TYPE_YOUTUBE = 1
        const val TYPE_VK = 2
        const val TYPE_OTHER = 3
        const val PATH_VK = "https://vk.com/"
        const val APP_VK = "com.vkontakte.android"

        @JvmField
        val CREATOR = object : Parcelable.Creator<Video> {
            override fun createFromParcel(parcel: Parcel): Video {
                return Video(parcel)
            }

            override fun newArray(size: Int): Array<Video?> {
                return arrayOfNulls(size)
            }
        }
    }
}
