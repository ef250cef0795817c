/*
 * Models a comment record that Room stores in the comments table and Gson maps from server JSON,
 * with owner, user, photo list and complaint list turned into columns by the named type
 * converters. Complaints are tallied per type id through addComplain, summed by isComplain and
 * ordered by sort. The same fields also travel through Android parcels, so writeToParcel and the
 * parcel constructor must keep one field order, with complaints sent as a count followed by one
 * JSON string each.
 */
package org.soldavio.strikecom.net.response.comment

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.TypeConverters
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.soldavio.strikecom.db.base.ListComplainToStringConvert
import org.soldavio.strikecom.db.base.ListStringToStringConvert
import org.soldavio.strikecom.db.base.OwnerToStringConvert
import org.soldavio.strikecom.db.base.UserToStringConvert
import org.soldavio.strikecom.net.response.base.BaseItem

@Entity(tableName = "comments")
class Comment() : BaseItem() {
    @Expose
    var idPost: Long? = 0

    @Expose
    var type: Int = 0

    @Expose
    @SerializedName("content")
    var content: String? = null

    @Expose
    @SerializedName("owner")
    @TypeConverters(OwnerToStringConvert::class)
    var owner: Owner? = null

    @Expose
    @SerializedName("photos")
    @TypeConverters(ListStringToStringConvert::class)
    var images: MutableList<String> = mutableListOf()

    @Expose
    @SerializedName("user")
    @TypeConverters(UserToStringConvert::class)
    var user: User? = null

    @Expose
    @SerializedName("createdAt")
    var date: Long? = null

    @Expose
    @SerializedName("claims")
    @TypeConverters(ListComplainToStringConvert::class)
    var complains: MutableList<Complain> = mutableListOf()



    fun getIdOwner() = owner?.id


    /**
     * Looks for a complaint with the same type id and bumps its count; only when none matches is a
     * new Complain appended with count 1, so each type id stays single if the list started without
     * duplicates.
     */
    fun addComplain(id: Long) {
        var isAdded = false
        for (item in complains) {
            if (item.serverId == id) {
                item.count++
                isAdded = true
                break
            }
        }
        if (!isAdded)
            complains.add(Complain(id))
    }

    fun clearComplain() = complains.clear()

    // A comment counts as complained about once it has more than nine complaints in total
    fun isComplain(): Boolean {
        // Counts are summed over every entry, e.g. counts 4 and 6 give 10 and true, while 4 and 5
        // give 9 and false.
        var countComplain = 0
        for (complain in complains)
            countComplain += complain.count

        return countComplain > 9
    }

    fun isEvent(): Boolean = owner?.isEvent() ?: false

    fun sort() {
        complains.sortBy { it.serverId }
    }

    fun getUserId() = user?.id


    /**
     * The write order must match the reads in the parcel constructor field for field; changing one
     * side alone misaligns every later value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(this.idServer)
        parcel.writeInt(this.type)
        parcel.writeString(this.content)
        parcel.writeValue(this.idPost)
        parcel.writeParcelable(this.owner, flags)
        parcel.writeStringList(this.images)
        parcel.writeParcelable(this.user, flags)
        parcel.writeValue(this.date)
        // The count goes first so the reader knows how many JSON strings to take.
        parcel.writeInt(this.complains.size)
        for (complain in complains)
            parcel.writeString(complain.toJson())
    }

    constructor(parcel: Parcel) : this() {
        this.id = parcel.readLong()
        this.idServer = parcel.readLong()
        this.type = parcel.readInt()
        this.content = parcel.readString()
        // writeValue and readValue let a null idPost or date survive, and as? turns a missing or
        // non-Long value into null.
        this.idPost = parcel.readValue(Long::class.java.classLoader) as? Long
        this.owner =
            parcel.readParcelable(Owner::class.java.classLoader)
        // A null list from the parcel adds nothing, leaving images empty.
        this.images.addAll(parcel.createStringArrayList() ?: mutableListOf())
        this.user = parcel.readParcelable(User::class.java.classLoader)
        this.date = parcel.readValue(Long::class.java.classLoader) as? Long

        var size = parcel.readInt()
        this.complains = mutableListOf()
        while (size > 0) {
            val item = parcel.readString()
            // A null string is skipped but still counted down, so the loop stays in step with the
            // written count.
            if (item != null)
                complains.add(Gson().fromJson(item, Complain::class.java))

            --size
        }
    }

    override fun toJson(): String = GsonBuilder().create().toJson(this, Comment::class.java)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Comment> = object : Parcelable.Creator<Comment> {
            override fun createFromParcel(source: Parcel): Comment? = Comment(source)


            override fun newArray(size: Int): Array<out Comment?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * A null date yields 0; otherwise the value is scaled by 1000, e.g. 5 becomes 5000.
     */
    fun getDateCorrect(): Long = (date ?: 0) * 1000
}
