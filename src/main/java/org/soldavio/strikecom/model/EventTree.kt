/*
 * Extends Event with the position state that a tree view of events needs: a depth level, a moved
 * count and first, last and last-level flags. This state travels with the event through a Parcel,
 * written after the Event fields. It is left out of the JSON and out of the plain Event that
 * getEvent builds.
 */
package org.soldavio.strikecom.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.GsonBuilder
import org.soldavio.strikecom.net.response.comment.User
import org.soldavio.strikecom.net.response.post.Conflict
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.net.response.post.Locality
import org.soldavio.strikecom.net.response.post.Video

class EventTree() : Event() {

    @Transient
    var isFirst: Boolean? = false

    @Transient
    var isLast: Boolean? = false

    @Transient
    var lastLevel: Boolean? = false

    @Transient
    var level: Int = 0

    @Transient
    var moved: Int = 0

    /**
     * Read order must mirror writeToParcel: the inherited Event fields first, then level, moved,
     * isFirst, isLast and lastLevel.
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
        images.addAll(parcel.createStringArrayList()?: mutableListOf<String>())
        tags.addAll(parcel.createStringArrayList()?: mutableListOf<String>())
        // Videos, and later posts, are each preceded by a count; every entry is read as a value,
        // and entries of the wrong type are dropped, so the list can end up shorter than the
        // count.
        repeat(parcel.readInt()) { (parcel.readValue(Video::class.java.classLoader) as? Video)?.let { videos.add(it) } }
        mode = parcel.readValue(Boolean::class.java.classLoader) as Boolean
        user = parcel.readValue(User::class.java.classLoader) as? User
        status = parcel.readValue(Long::class.java.classLoader) as? Long
        type = parcel.readValue(Long::class.java.classLoader) as? Long?
        conflictId = parcel.readValue(Long::class.java.classLoader) as? Long
        conflict = parcel.readValue(Conflict::class.java.classLoader) as? Conflict?
        repeat(parcel.readInt()) { (parcel.readValue(Event::class.java.classLoader) as? Event)?.let { posts.add(it) } }
        locality = parcel.readValue(Locality::class.java.classLoader) as? Locality
        // The tree fields are read last because writeToParcel appends them after
        // super.writeToParcel.
        level = parcel.readInt()
        moved = parcel.readInt()
        isFirst = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        isLast = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        lastLevel = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
    }

    /**
     * Builds a plain Event from the shared fields. The tree state (level, moved, isFirst, isLast,
     * lastLevel) is not carried over.
     */
    override fun getEvent() : Event {
        val event = Event()
        event.id = id
        event.name = name
        event.titleEs = titleEs
        event.titleEn = titleEn
        event.titleDe = titleDe
        event.contentRu = contentRu
        event.contentEn = contentEn
        event.contentEs = contentEs
        event.contentDe = contentDe
        event.dateEvent = dateEvent
        event.date = date
        event.link = link
        event.countView = countView
        event.count = count

        // Lists and objects are assigned by reference, so the returned Event shares videos,
        // images, tags and posts with this node, and a change to one list shows in both.
        event.videos = videos
        event.images = images
        event.tags = tags
        event.user = user
        event.status = status
        event.type = type
        event.conflictId = conflictId
        event.conflict = conflict
        event.posts = posts
        event.locality = locality
        event.mode = mode
        return event
    }

    override fun toJson(): String {
        val gson = GsonBuilder().create()
        // Passing EventTree's class makes Gson include the inherited Event fields, but because of
        // @Transient it includes none of the tree fields.
        return gson.toJson(this, EventTree::class.java)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        // The ints go through writeInt, while the nullable flags go through writeValue, which also
        // records null, so a null flag comes back as null after the round trip.
        parcel.writeInt(level)
        parcel.writeInt(moved)
        parcel.writeValue(isFirst)
        parcel.writeValue(isLast)
        parcel.writeValue(lastLevel)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EventTree> = object : Parcelable.Creator<EventTree> {
            override fun createFromParcel(parcel: Parcel): EventTree? {
                // Android finds this CREATOR through the static field that @JvmField exposes when
                // it unparcels an EventTree.
                return EventTree(parcel)
            }

            override fun newArray(size: Int): Array<EventTree?> {
                return arrayOfNulls(size)
            }
        }
    }

}
