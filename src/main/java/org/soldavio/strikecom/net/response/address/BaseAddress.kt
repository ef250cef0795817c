/*
 * Address item with region, country and country id, serialized to JSON by Gson and passed between
 * Android components as a Parcelable. The parcel constructor must read the fields in the order
 * writeToParcel writes them: id, name, region, country, countryId.
 */
package org.soldavio.strikecom.net.response.address

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmField
import org.soldavio.strikecom.net.response.base.BaseItem

class BaseAddress() : BaseItem() {

    @SerializedName("region")
    @Expose
    var region: String? = null

    /**
     * Country is filled from whichever localized country key the JSON carries.
     */
    @SerializedName("country", alternate = ["countryRu", "countryEn", "countryEs", "countryDe"])
    @Expose
    var country: String? = null

    @Expose
    var countryId: Long? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        name = parcel.readString()
        region = parcel.readString()
        country = parcel.readString()
        countryId = parcel.readLong()
    }

    override fun describeContents() = 0

    override fun toJson(): String {
        return GsonBuilder().create().toJson(this, BaseAddress::class.java)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeString(region)
        parcel.writeString(country)
        // A null countryId is written as -1, so after unparceling it reads back as -1 rather than
        // null.
        parcel.writeLong(countryId ?: -1)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<BaseAddress> = object : Parcelable.Creator<BaseAddress> {
            override fun createFromParcel(parcel: Parcel) = BaseAddress(parcel)

            override fun newArray(size: Int) = arrayOfNulls<BaseAddress?>(size)
        }
    }

}
