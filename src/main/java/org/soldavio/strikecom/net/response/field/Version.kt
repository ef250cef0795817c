/*
 * Describes an app version record parsed by Gson, with an id, a version string, a description and
 * a required flag. It is also Parcelable, so it can travel in Android bundles. The Parcel
 * constructor must read the fields in the same order that writeToParcel writes them.
 */
package org.soldavio.strikecom.net.response.field

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Version() : Parcelable {

    @Expose
    @SerializedName("id")
    var id: Long = 0

    @Expose
    @SerializedName("version")
    var version: String? = null

    @Expose
    @SerializedName("description")
    var description: String? = null

    @Expose
    @SerializedName("required")
    var required: Boolean = false

    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        version = parcel.readString()
        description = parcel.readString()
        // The boolean travels as one byte: writeToParcel writes 1 for true and 0 for false, and
        // any nonzero byte reads back as true.
        required = parcel.readByte().toInt() != 0
    }

    fun toJson(): String {
        // Writes all four fields with a default Gson, which leaves out a null version or
        // description.
        return GsonBuilder().create().toJson(this, Version::class.java)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(version)
        parcel.writeString(description)
        parcel.writeByte(if (required) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Version> {
            override fun createFromParcel(parcel: Parcel): Version {
                return Version(parcel)
            }

            override fun newArray(size: Int): Array<Version?> {
                return arrayOfNulls(size)
            }
        }
    }

}
