/*
 * Holds a city-level entry that Gson fills from JSON, with a nested Region taken from the "region"
 * field, and carries it across Android Parcels. writeToParcel lets the base class write its fields
 * and then appends the region, and the Parcel constructor reads them back in that same order.
 * country and regionName both go through the region and give null when there is none.
 */
package org.soldavio.strikecom.net.response.post

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import org.soldavio.strikecom.net.response.base.BaseItem

/**
 * Уровень 3 - Город
 */
class Locality() : BaseItem() {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeValue(region)
    }

    /**
     * Reads id, idServer and name first, so these reads must keep the order in which the base
     * class writes them, ahead of the region.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        idServer = parcel.readLong()
        name = parcel.readString()
        region = parcel.readValue(Region::class.java.classLoader) as? Region
    }

    @Expose
    @SerializedName("region")
    private var region: Region? = null

    val country: String?
        get() = region?.getCountry()

    @get:JvmName("getRegion")
    val regionName: String?
        get() = region?.name

    fun getRegion(): Region? {
        return region
    }

    fun setRegion(region: Region?) {
        this.region = region
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Locality> {
            override fun createFromParcel(parcel: Parcel): Locality {
                return Locality(parcel)
            }

            override fun newArray(size: Int): Array<Locality?> {
                return arrayOfNulls(size)
            }
        }
    }
}
