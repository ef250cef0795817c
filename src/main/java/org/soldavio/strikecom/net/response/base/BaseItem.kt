/*
 * Base for response items that hold a server id, a local key and a name; Gson fills it, and it
 * passes between Android components as a Parcelable.
 */
package org.soldavio.strikecom.net.response.base

import android.os.Parcel
import android.os.Parcelable
import androidx.room.PrimaryKey
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class BaseItem() : Parcelable {
    @Expose
    @SerializedName("id")
    var id:Long = 0
    @PrimaryKey(autoGenerate = true)
    var idServer: Long = 0
    @Expose
    @SerializedName(value = "name", alternate = ["titleRu", "title"])
    var name: String? = null

    /**
     * Reads the fields in exactly the order writeToParcel writes them; any mismatch would shift
     * every later value.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        idServer = parcel.readLong()
        name = parcel.readString()
    }

    /**
     * Serializes against the BaseItem type, so only these three fields are written. Expose
     * filtering is not enabled, so idServer is included too.
     */
    open fun toJson(): String {
        return GsonBuilder().create().toJson(this, BaseItem::class.java)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BaseItem> = createParcel { BaseItem(it) }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(idServer)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }
}
