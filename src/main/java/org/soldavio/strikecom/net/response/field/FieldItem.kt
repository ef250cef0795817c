package org.soldavio.strikecom.net.response.field

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Entity(tableName = "fields")
class FieldItem() : Parcelable {

    @PrimaryKey(autoGenerate = true)
    var idServer: Long = 0

    @Expose
    @SerializedName("id")
    var id: Long = 0

    @Expose
    @SerializedName(value = "name", alternate = ["title", "code"])
    var name: String? = null

    @Expose
    @SerializedName("type")
    var type: String? = null

    /**
     * Builds an item in code: res becomes both id and idServer, and code is stored as type, e.g.
     * FieldItem("x", "Strike", 5) gives id 5, idServer 5, name Strike, type x.
     */
    constructor(code: String, name: String, res: Int) : this() {
        this.id = res.toLong()
        this.idServer = this.id
        this.name = name
        this.type = code
    }

    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        idServer = parcel.readLong()
        name = parcel.readString()
        type = parcel.readString()
    }

    fun toJson(): String {
        // A plain GsonBuilder ignores @Expose, so idServer is written too, under its field name.
        return GsonBuilder().create().toJson(this, FieldItem::class.java)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(idServer)
        parcel.writeString(name)
        parcel.writeString(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FieldItem> {
            override fun createFromParcel(parcel: Parcel): FieldItem {
                return FieldItem(parcel)
            }

            override fun newArray(size: Int): Array<FieldItem?> {
                return arrayOfNulls(size)
            }
        }
    }


}
