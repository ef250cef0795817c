/*
 * Extends the base item with English, Spanish and German titles and content in four languages,
 * picks a text for a language code with fallbacks, and carries all of it through Parcels and JSON.
 * The Russian title lives in name and the Russian content in contentRu. Both serve as the first
 * choice when no language or an unknown one is given.
 */
package org.soldavio.strikecom.net.response.base

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.soldavio.strikecom.util.Setting

open class BaseLangItem() : BaseItem() {
    @Expose
    @SerializedName("titleEn")
    var titleEn: String? = null
    @Expose
    @SerializedName("titleEs")
    var titleEs: String? = null
    @Expose
    @SerializedName("titleDe")
    var titleDe: String? = null
    @Expose
    @SerializedName(value = "contentRu", alternate = ["content"])
    var contentRu: String? = null
    @Expose
    @SerializedName("contentEn")
    var contentEn: String? = null
    @Expose
    @SerializedName("contentEs")
    var contentEs: String? = null
    @Expose
    @SerializedName("contentDe")
    var contentDe: String? = null

    /**
     * Reads the three base fields first, then the seven added ones, matching the order of
     * writeToParcel below.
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
    }

    /**
     * Picks the title for the requested language, then falls back to name and then to the others.
     * For example, EN with titleEn null and name "Strike" returns "Strike". ES and GL both use the
     * Spanish title.
     */
    fun getTitle(lang: String? = null): String?{
        return when (lang){
            Setting.Default.ES, Setting.Default.GL -> titleEs ?:name ?: titleEn ?: titleDe
            Setting.Default.EN -> titleEn ?: name ?: titleDe ?: titleEs
            Setting.Default.DE -> titleDe ?: name ?: titleEn ?: titleEs
            else -> name ?: titleEn ?: titleDe ?: titleEs
        }
    }

    open fun getContent(lang: String? = null): String? {
        return when (lang) {
            Setting.Default.ES, Setting.Default.GL -> contentEs ?: contentRu ?: contentEn ?: contentDe
            Setting.Default.EN -> contentEn ?: (contentRu ?: (contentDe ?: contentEs))
            // German content falls back to English before Russian, while the German title tries
            // name second.
            Setting.Default.DE -> contentDe ?: (contentEn ?: (contentRu ?: contentEs))
            else -> contentRu ?: (contentEn ?: (contentDe ?: contentEs))
        }
    }

    /**
     * Uses the BaseLangItem type so that the added language fields appear in the JSON next to the
     * base ones.
     */
    override fun toJson(): String {
        return GsonBuilder().create().toJson(this, BaseLangItem::class.java)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BaseLangItem> = createParcel { BaseLangItem(it) }
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The parent writes id, idServer and name first, which is where the constructor above
        // expects them.
        super.writeToParcel(parcel, flags)
        parcel.writeString(titleEn)
        parcel.writeString(titleEs)
        parcel.writeString(titleDe)
        parcel.writeString(contentRu)
        parcel.writeString(contentEn)
        parcel.writeString(contentEs)
        parcel.writeString(contentDe)
    }

    override fun describeContents(): Int {
        return 0
    }

}
