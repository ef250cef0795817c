/*
 * Models a news post with dates, view and comment counts, images, tags, videos, a moderation flag
 * and an author. Gson fills it from the server's JSON, and Room type converters store the list and
 * user fields. The Parcel constructor must read exactly the sequence that writeToParcel produces.
 * The images and videos getters sort their lists in place on every access, so getImage, isOnlyLink
 * and parceling all see the sorted order.
 */
package org.soldavio.strikecom.net.response.post

import android.os.Parcel
import android.os.Parcelable

import androidx.room.TypeConverters

import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import org.soldavio.strikecom.db.base.ListStringToStringConvert
import org.soldavio.strikecom.db.base.ListVideoToStringConvert
import org.soldavio.strikecom.db.base.UserToStringConvert
import org.soldavio.strikecom.net.response.base.BaseLangItem
import org.soldavio.strikecom.net.response.comment.User

/**
 * Новости
 */
open class News() : BaseLangItem() {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(link)
        parcel.writeLong(dateEvent)
        parcel.writeLong(date)
        parcel.writeInt(countView)
        parcel.writeInt(count)
        parcel.writeStringList(images)
        parcel.writeStringList(tags)
        // The count goes ahead of the videos so the reader knows how many values to read back.
        parcel.writeInt(videos.size)
        for (item in videos) {
            parcel.writeValue(item)
        }
        parcel.writeValue(mode)
        parcel.writeValue(user)
    }

    /**
     * Reads the base fields, including every title and content language, in the order the base
     * class writes them, then reads this class's fields in writeToParcel order.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        idServer = parcel.readLong()
        name = parcel.readString()
        titleEn = parcel.readString()
        titleEs = parcel.readString()
        titleDe = parcel.readString()
        contentRu = parcel.readString()
        contentEn = parcel.readString()
        contentEs = parcel.readString()
        contentDe = parcel.readString()
        link = parcel.readString()
        dateEvent = parcel.readLong()
        date = parcel.readLong()
        countView = parcel.readInt()
        count = parcel.readInt()
        images.addAll(parcel.createStringArrayList() ?: arrayListOf())
        tags.addAll(parcel.createStringArrayList() ?: arrayListOf())
        // A value that does not cast to Video is dropped, so the list can end up shorter than
        // sizeVideos; a count of zero or less reads no videos.
        val sizeVideos = parcel.readInt()
        if (sizeVideos > 0) {
            for (i in 1..sizeVideos) {
                val video = parcel.readValue(Video::class.java.classLoader) as? Video
                video?.let {
                    videos.add(it)
                }
            }
        }
        // mode was written with writeValue, so it comes back as a boxed value and is cast to a
        // non-null Boolean.
        mode = parcel.readValue(Boolean::class.java.classLoader) as Boolean
        user = parcel.readValue(User::class.java.classLoader) as? User
    }

    //Дата проведения события
    @Expose
    @SerializedName("date")
    var dateEvent: Long = 0

    //Дата создания новости
    @Expose
    @SerializedName("createdAt")
    var date: Long = 0

    /**
     * Both values are scaled by 1000, so a stored dateEvent of 5 gives 5000; the raw fields keep
     * what Gson read.
     */
    val dateCorrect: Long
        get() = dateEvent.times(1000L)

    val dateSortCorrect: Long
        get() = date.times(1000L)

    /**
     * Copies id, the language texts, dates, link, counts, lists, user and moderation flag into a
     * new Event.
     */
    open fun getEvent(): Event {
        val event = Event().apply {
            id = this@News.id
            name = this@News.name
            titleEs = this@News.titleEs
            titleEn = this@News.titleEn
            titleDe = this@News.titleDe
            contentRu = this@News.contentRu
            contentEn = this@News.contentEn
            contentEs = this@News.contentEs
            contentDe = this@News.contentDe
            dateEvent = this@News.dateEvent
            date = this@News.date
            link = this@News.link
            countView = this@News.countView
            count = this@News.count
            this.videos = this@News.videos
            this.images = this@News.images
            tags = this@News.tags
            user = this@News.user
            mode = this@News.mode
        }
        return event
    }

    /**
     * Prefers the first image after sorting. Otherwise the first video after sorting gives its
     * YouTube thumbnail address if it is a YouTube video, or else its preview image. With neither
     * images nor videos the result is null.
     */
    fun getImage() = if (images.isNotEmpty())
        images[0]
    else
        if (videos.isNotEmpty()) {
            val video = videos[0]
            if (video.isYouTube)
                video.youTubeLink
            else
                video.image
        } else null

    //Переход по cсылке
    @Expose
    @SerializedName("sourceLink")
    var link: String? = null

    //Просмотры
    @Expose
    @SerializedName("views")
    var countView = 0

    //Количество комментариев
    @Expose
    @SerializedName("commentsCount")
    var count = 0

    //Стринг ссылок изображений
    @Expose
    @SerializedName(value = "photoUrls", alternate = ["photos"])
    @TypeConverters(value = [ListStringToStringConvert::class])
    var images: MutableList<String> = arrayListOf()
        get() {
            // Sorting happens on each read, so every caller of this getter, getImage included,
            // gets images in natural string order.
            field.sort()
            return field
        }

    //Стринг хэштегов
    @Expose
    @SerializedName("tags")
    @TypeConverters(value = [ListStringToStringConvert::class])
    var tags: MutableList<String> = arrayListOf()

    //Стринг ссылок видео
    @Expose
    @SerializedName("videos")
    @TypeConverters(value = [ListVideoToStringConvert::class])
    var videos = mutableListOf<Video>()
        get() {
            // Sorts by preview image address, counting a null video or null image as the empty
            // string, so such entries come first.
            field.sortWith { o1: Video?, o2: Video? ->
                val stringOne = o1?.image ?: ""
                val stringTwo = o2?.image ?: ""
                return@sortWith stringOne.compareTo(stringTwo)
            }
            return field
        }

    /**
     * True only for a bare link: no name, no content, no videos or images, but a non-empty link.
     * Reading it also sorts both lists.
     */
    val isOnlyLink
        get() = (name.isNullOrEmpty() && !link.isNullOrEmpty() && getContent().isNullOrEmpty()
                && videos.isEmpty() && images.isEmpty())

    //Состояние проверки модератора
    @Expose
    @SerializedName("published")
    var mode = true

    val isModerated: Boolean
        get() = mode

    @Expose
    @SerializedName("user")
    @TypeConverters(value = [UserToStringConvert::class])
    var user: User? = null

    override fun toJson(): String {
        return GsonBuilder()
            .create()
            .toJson(this, News::class.java)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<News> {
            override fun createFromParcel(parcel: Parcel): News {
                return News(parcel)
            }

            override fun newArray(size: Int): Array<News?> {
                return arrayOfNulls(size)
            }
        }
    }
}
