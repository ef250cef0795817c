/*
 * Holds a region-level entry with an optional country, which Gson fills from the "country" field,
 * and parcels it the same way as Locality: base fields first, then the country as a value.
 * getCountry gives only the country's name, or null when no country is set, while getCountryItem
 * returns the whole item.
 */
package org.soldavio.strikecom.net.response.post

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import org.soldavio.strikecom.net.response.base.BaseItem

/**
 * Уровень 2 - Регион
 */
class Region() : BaseItem() {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeValue(country)
    }

    /**
     * The read order id, idServer, name, country must match the base class's writes followed by
     * writeValue(country).
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        idServer = parcel.readLong()
        name = parcel.readString()
        country = parcel.readValue(Conflict::class.java.classLoader) as? BaseItem
    }


    @Expose
    @SerializedName("country")
    private var country: BaseItem? = null

    fun getCountry(): String? {
        return country?.name
    }

    @JvmName("getCountry")
    fun getCountryItem(): BaseItem? {
        return country
    }

    fun setCountry(country: BaseItem?) {
        this.country = country
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Region> {
            override fun createFromParcel(parcel: Parcel): Region {
                return Region(parcel)
            }

            override fun newArray(size: Int): Array<Region?> {
                return arrayOfNulls(size)
            }
        }
    }
}
