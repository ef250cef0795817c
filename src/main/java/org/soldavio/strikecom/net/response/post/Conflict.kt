/*
 * Models one conflict record read from JSON through Gson, extending BaseLangItem with location,
 * industry, company, cause, result, start and end times, and links to related conflicts. Room type
 * converters are applied to the two coordinates. Gson skips the parent and child lists and
 * branchId when toJson serializes, because they are transient, but they still travel through the
 * Parcel form. The parcel constructor must read values in the exact order writeToParcel writes
 * them: the inherited part first, then the scalar fields, then the two conflict lists last.
 */
package org.soldavio.strikecom.net.response.post

import android.os.Parcel
import android.os.Parcelable

import androidx.room.TypeConverters

import com.google.android.gms.maps.model.LatLng
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import org.soldavio.strikecom.db.base.DoubleToStringConvert
import org.soldavio.strikecom.net.response.base.BaseLangItem

class Conflict() : BaseLangItem() {

    @Transient
    var parents: MutableList<Conflict> = mutableListOf()

    @Transient
    var children: MutableList<Conflict> = mutableListOf()

    @Expose @SerializedName("latitude")
    @TypeConverters(DoubleToStringConvert::class)
    var lat: Double? = null

    @Expose @SerializedName("longitude")
    @TypeConverters(DoubleToStringConvert::class)
    var lng: Double? = null

    @Expose @SerializedName("industryId")
    var industryId: Long? = null

    @Expose @SerializedName("companyName")
    var company: String? = null

    @Expose @SerializedName("conflictReasonId")
    var cause: Long? = null

    @Expose @SerializedName("conflictResultId")
    var result: Long? = null

    /**
     * Stored in seconds as received under dateFrom, and start multiplies it by 1000, so a value of
     * 1500 here gives 1500000 ms.
     */
    @Expose @SerializedName("dateFrom")
    var dateStart: Long = 0

    // Start date in milliseconds
    val start: Long
        get() = dateStart * 1000L

    @Expose @SerializedName("dateTo")
    var dateEnd: Long = 0

    // End date in milliseconds
    val end: Long
        get() = dateEnd * 1000L

    @Transient
    var branchId: Long? = null

    /**
     * Null coordinates fall back to 0.0, so check isEmptyLatLng to tell a missing point from a
     * real point at 0,0.
     */
    val latLng: LatLng
        get() = LatLng(lat ?: 0.0, lng ?: 0.0)

    fun isEmptyLatLng(): Boolean {
        return lat == null || lng == null
    }

    /**
     * True only when this conflict has no linked parent and no linked child conflicts.
     */
    fun isChainConflictEmpty(): Boolean {
        return parents.isEmpty() && children.isEmpty()
    }

    /**
     * Reads fields in the same order writeToParcel writes them, starting with the values written
     * by the superclass; any mismatch shifts every later field.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        idServer = parcel.readLong()
        name = parcel.readString()
        titleEn = parcel.readString()
        titleEs = parcel.readString()
        titleDe = parcel.readString()
        contentRu = parcel.readString()
        contentEn = parcel.readString()
        contentEs = parcel.readString()
        contentDe = parcel.readString()
        // readValue restores either the boxed value or null, so absent coordinates stay null
        // rather than becoming 0.0.
        lat = parcel.readValue(Double::class.java.classLoader) as? Double
        lng = parcel.readValue(Double::class.java.classLoader) as? Double
        industryId = parcel.readValue(Long::class.java.classLoader) as? Long
        company = parcel.readString()
        cause = parcel.readValue(Long::class.java.classLoader) as? Long
        result = parcel.readValue(Long::class.java.classLoader) as Long?
        dateStart = parcel.readValue(Long::class.java.classLoader) as Long
        dateEnd = parcel.readValue(Long::class.java.classLoader) as Long
        branchId = parcel.readValue(Long::class.java.classLoader) as Long?
        parcel.readList(parents, Conflict::class.java.classLoader)
        // readList appends into the lists created at construction, restoring each linked conflict
        // through CREATOR together with its own parents and children.
        parcel.readList(children, Conflict::class.java.classLoader)
    }

    override fun toJson(): String {
        return GsonBuilder().create().toJson(this, Conflict::class.java)
    }

    /**
     * Nullable values go through writeValue so that a null is recorded and comes back as null;
     * each list is copied with toList before it is written.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeValue(lat)
        parcel.writeValue(lng)
        parcel.writeValue(industryId)
        parcel.writeString(company)
        parcel.writeValue(cause)
        parcel.writeValue(result)
        parcel.writeValue(dateStart)
        parcel.writeValue(dateEnd)
        parcel.writeValue(branchId)
        parcel.writeList(parents.toList())
        parcel.writeList(children.toList())
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Conflict> = object : Parcelable.Creator<Conflict> {
            override fun createFromParcel(source: Parcel): Conflict {
                return Conflict(source)
            }

            override fun newArray(size: Int): Array<Conflict?> {
                return arrayOfNulls(size)
            }
        }
    }

}
