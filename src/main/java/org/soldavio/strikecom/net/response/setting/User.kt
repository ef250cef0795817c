/*
 * User account record that Gson fills from JSON and that Android can pass between components as a
 * Parcelable. A Parcel has no field names, so the Parcel constructor and writeToParcel must handle
 * the same fields in the same order with matching types. CREATOR rebuilds instances through that
 * constructor.
 */
package org.soldavio.strikecom.net.response.setting

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class User() : Parcelable {
    @SerializedName("id")
    @Expose
    var serverId: Long = 0

    @SerializedName("uuid")
    @Expose
    var uuid: String? = ""

    @SerializedName("session")
    @Expose
    var session: String? = ""

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("email")
    @Expose
    var email: String? = null

    @SerializedName("image")
    @Expose
    var image: String? = null

    @SerializedName("admin")
    @Expose
    var admin: Int? = 0

    constructor(source: Parcel) : this() {
        serverId = source.readLong()
        uuid = source.readString()
        session = source.readString()
        name = source.readString()
        email = source.readString()
        image = source.readString()
        admin = source.readInt()
    }

    override fun describeContents(): Int = 0

    /**
     * Builds a fresh default Gson on each call; with no Expose filter, every instance field,
     * including session, is serialized.
     */
    fun toJson(): String = GsonBuilder()
            .create()
            .toJson(this, User::class.java)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(serverId)
        dest.writeString(uuid)
        dest.writeString(session)
        dest.writeString(name)
        dest.writeString(email)
        dest.writeString(image)
        // A null admin is written as 0, so after a Parcel round trip it reads back as 0, never
        // null.
        dest.writeInt(admin ?: 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<User> = object : Parcelable.Creator<User> {
            override fun createFromParcel(source: Parcel): User = User(source)

            override fun newArray(size: Int): Array<User?> {
                return arrayOfNulls(size)
            }
        }
    }
}
