/*
 * Holds one conflict's place in a tree (its id, an optional parent id, child ids and attached
 * events) and moves that state between Android components as a Parcelable. The parcel constructor
 * first fills the two ids through the primary constructor. It then appends the two lists into the
 * fresh empty lists, in the same order writeToParcel writes them.
 */
package org.soldavio.strikecom.model

import android.os.Parcel
import android.os.Parcelable
import org.soldavio.strikecom.net.response.post.Event

class ConflictTree(
    var conflictId: Long?=0,
    var parentId : Long? = null,
    var childrenIds : MutableList<Long> = mutableListOf(),
    var events : MutableList<Event> = mutableListOf()
): Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long?
    ) {
        parcel.readList(childrenIds,Long::class.java.classLoader)
        parcel.readList(events,Event::class.java.classLoader)
    }

    /**
     * Returns a new list with the children first and the parent last; for example, children [4, 5]
     * with parent 2 give [4, 5, 2], and with no parent only the children come back.
     */
    fun getConflicts(): MutableList<Long> {
        val list = mutableListOf<Long>()
        list.addAll(childrenIds)
        if(parentId!=null)list.add(parentId!!)
        return list
    }

    fun isEmptyChildren() : Boolean {
        return childrenIds.isEmpty()
    }

    fun isEmptyParent() : Boolean {
        return parentId==null
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(conflictId)
        parcel.writeValue(parentId)
        parcel.writeList(childrenIds.toList())
        parcel.writeList(events.toList())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ConflictTree> = object : Parcelable.Creator<ConflictTree> {
            override fun createFromParcel(parcel: Parcel): ConflictTree? {
                return ConflictTree(parcel)
            }

            override fun newArray(size: Int): Array<ConflictTree?> {
                return arrayOfNulls(size)
            }
        }
    }

}
