/*
 * Event is a Room entity in the "events" table and a Gson-mapped response extending News, adding
 * status, type, conflict ID, a nested conflict, child posts and a locality. The Parcel constructor
 * and writeToParcel form a pair: the writer emits the parent's fields first and then this class's,
 * and the constructor reads everything back in that same sequence, so the two must change
 * together. Most derived properties read through conflict and fall back to null, zero or empty
 * when it is absent. eventTree copies these fields into an EventTree.
 */
package org.soldavio.strikecom.net.response.post

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.TypeConverters
import com.google.android.gms.maps.model.LatLng
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.soldavio.strikecom.db.base.ConflictToStringConvert
import org.soldavio.strikecom.db.base.LocalityToStringConvert
import org.soldavio.strikecom.model.EventTree
import org.soldavio.strikecom.net.response.comment.User

@Entity(tableName = "events")
open class Event: News {

    constructor() : super()

    /**
     * Reads must follow exactly the order that super.writeToParcel and then this class's
     * writeToParcel produce; adding, removing or reordering one field on either side shifts every
     * later read.
     */
    constructor(data: Parcel) : this() {
        with(data) {
            id = readLong()
            idServer = readLong()
            name = readString()
            titleEn = readString()
            titleEs = readString()
            titleDe = readString()
            contentRu = readString()
            contentEn = readString()
            contentEs = readString()
            contentDe = readString()
            link = readString()
            dateEvent = readLong()
            date = readLong()
            countView = readInt()
            count = readInt()
            // createStringArrayList can return null, so an empty list is substituted and addAll
            // always gets a list.
            images.addAll(createStringArrayList() ?: arrayListOf())
            tags.addAll(createStringArrayList() ?: arrayListOf())
            // Videos and posts are each preceded by their count; an entry of the wrong type is
            // skipped, but it still uses up one read.
            val videoCount = readInt()
            repeat(videoCount) {
                (readValue(Video::class.java.classLoader) as? Video)?.let { videos.add(it) }
            }
            mode = readValue(Boolean::class.javaPrimitiveType!!.classLoader) as Boolean
            user = readValue(User::class.java.classLoader) as? User

            // readValue gives back null for a null that was written, and as? Long keeps it null
            // instead of throwing.
            status = readValue(Long::class.javaPrimitiveType!!.classLoader) as? Long
            type = readValue(Long::class.javaPrimitiveType!!.classLoader) as? Long
            conflictId = readValue(Long::class.javaPrimitiveType!!.classLoader) as? Long
            conflict = readValue(Conflict::class.java.classLoader) as? Conflict
            val postCount = readInt()
            repeat(postCount) {
                (readValue(Event::class.java.classLoader) as? Event)?.let { posts.add(it) }
            }
            locality = readValue(Locality::class.java.classLoader) as? Locality
        }

    }

    @SerializedName("eventStatusId")
    @Expose
    var status: Long? = null

    @SerializedName("eventTypeId")
    @Expose
    var type: Long? = null

    @SerializedName("conflictId")
    @Expose
    var conflictId: Long? = null

    /**
     * Gson skips transient fields by default, so posts never appear in toJson output.
     */
    @Transient
    var posts: MutableList<Event> = arrayListOf()

    @SerializedName("conflict")
    @Expose
    @TypeConverters(ConflictToStringConvert::class)
    var conflict: Conflict? = null

    @SerializedName("locality")
    @Expose
    @TypeConverters(LocalityToStringConvert::class)
    var locality: Locality? = null

    /**
     * With country "A", region "B" and name "C", this yields "A, B, C"; it is null without a
     * locality.
     */
    val address
    get() = locality?.let { "${it.country}, ${it.regionName}, ${it.name}" }

    /**
     * Both the nested conflict and its ID must be present.
     */
    val isStrike
    get() = conflict != null && conflictId != null

    val isLatLng
    get() = lat != null && lng != null

    val isChainConflictEmpty
    get() = conflict?.isChainConflictEmpty() ?: false

    val cause
    get() = conflict?.cause

    /**
     * Missing conflict gives 0L, which callers cannot tell apart from a real zero timestamp.
     */
    val start
    get() = conflict?.start ?: 0L

    val end
    get() = conflict?.end ?: 0L

    /**
     * Only the first parent is used; an empty or absent list yields null.
     */
    val parent
    get() = if (conflict?.parents?.isNotEmpty() == true)
            conflict?.parents?.get(0) else null

    val parentId
    get() = parent?.id

    val children
    get() = conflict?.children ?: arrayListOf()

    val childIds
    get() = children.map { it.id }

    /**
     * Builds a new list on each access, with parents before children.
     */
    val conflicts
    get() = arrayListOf<Conflict>().apply {
        addAll(conflict?.parents ?: arrayListOf())
        addAll(children)
    }

    val factory
    get() = conflict?.company

    val industryId
    get() = conflict?.industryId

    val result
    get() = conflict?.result

    val lat
    get() = conflict?.lat

    val lng
    get() = conflict?.lng

    /**
     * Missing coordinates become 0.0, so check isLatLng before placing this on a map.
     */
    val latLng
    get() = LatLng(lat ?: 0.0, lng ?: 0.0)

    /**
     * Builds a fresh EventTree on every access.
     */
    val eventTree
    get() = EventTree().apply {
        id = this@Event.id
        titleEn = this@Event.titleEn
        titleEs = this@Event.titleEs
        contentRu = this@Event.contentRu
        contentEn = this@Event.contentEn
        contentEs = this@Event.contentEs
        name = this@Event.name
        dateEvent = this@Event.dateEvent
        date = this@Event.date
        link = this@Event.link
        countView = this@Event.countView
        count = this@Event.count
        videos = this@Event.videos
        images = this@Event.images
        tags = this@Event.tags
        user = this@Event.user
        status = this@Event.status
        type = this@Event.type
        conflictId = this@Event.conflictId
        conflict = this@Event.conflict
        posts = this@Event.posts
        locality = this@Event.locality
    }

    override fun toJson(): String = GsonBuilder().create().toJson(this, Event::class.java)

    companion object {
        // @JvmField exposes CREATOR as a static field, which Parcelable requires.
        @JvmField
        val CREATOR = object : Parcelable.Creator<Event> {
            override fun createFromParcel(source: Parcel): Event = Event(source)

            override fun newArray(size: Int): Array<Event?> = arrayOfNulls(size)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        with(dest) {
            writeValue(status)
            writeValue(type)
            writeValue(conflictId)
            writeValue(conflict)
            // The size goes first so the constructor knows how many posts to read.
            writeInt(posts.size)
            posts.forEach { writeValue(it) }
            writeValue(locality)
        }
    }
}
