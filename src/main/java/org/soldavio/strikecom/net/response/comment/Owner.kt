/*
 * Identifies whom a comment belongs to by an id and an entity kind string, read from JSON by Gson
 * and passed through Android parcels via CREATOR. The parcel constructor reads id and then entity,
 * the same order writeToParcel writes them, and the two must stay in step.
 */
package org.soldavio.strikecom.net.response.comment

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Owner() : Parcelable {


    @Expose
    @SerializedName("id")
    var id: Long = 0
    @Expose
    @SerializedName("entity")
    var entity: String? = null

    /**
     * Case-sensitive match on "event"; a null entity gives false.
     */
    fun isEvent(): Boolean = entity == "event"

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(this.id)
        parcel.writeString(this.entity)
    }

    constructor(parcel: Parcel) : this() {
        this.id = parcel.readLong()
        this.entity = parcel.readString()
    }

    fun toJson(): String =GsonBuilder().create().toJson(this, Owner::class.java)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Owner> = object : Parcelable.Creator<Owner> {
            override fun createFromParcel(source: Parcel): Owner? = Owner(source)


            override fun newArray(size: Int): Array<out Owner?> {
                return arrayOfNulls(size)
            }
        }
    }
}
