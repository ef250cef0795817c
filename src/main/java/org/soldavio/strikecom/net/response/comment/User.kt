/*
 * Extends BaseItem with a photo string from imageUrl and an email-or-number string, both mapped by
 * Gson, and travels through Android parcels. writeToParcel sends id, name, photo and emailOrNumber
 * in that order and the parcel constructor reads them back in the same order, so a field added to
 * one side must go in at the same position on the other.
 */
package org.soldavio.strikecom.net.response.comment

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.soldavio.strikecom.net.response.base.BaseItem

open class User() : BaseItem() {
    @Expose
    @SerializedName("imageUrl")
    var photo: String? = null
    @Expose
    @SerializedName("email")
    var emailOrNumber: String? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(this.id)
        parcel.writeString(this.name)
        parcel.writeString(this.photo)
        parcel.writeString(this.emailOrNumber)
    }

    constructor(parcel: Parcel) : this() {
        this.id = parcel.readLong()
        this.name = parcel.readString()
        this.photo = parcel.readString()
        this.emailOrNumber = parcel.readString()
    }

    override fun toJson(): String   = GsonBuilder().create().toJson(this, User::class.java)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<User> = object : Parcelable.Creator<User> {
            override fun createFromParcel(source: Parcel): User? = User(source)


            override fun newArray(size: Int): Array<out User?> {
                return arrayOfNulls(size)
            }
        }
    }
}
