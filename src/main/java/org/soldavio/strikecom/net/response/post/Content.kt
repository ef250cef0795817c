/*
 * Holds a title and a body text in Ru, En, Es and De variants mapped from JSON, and picks one of
 * them for a language code, falling back to another variant when the wanted one is missing.
 * getName and getContent apply the same fallback pattern, one over the titles and one over the
 * contents. The Parcel constructor and writeToParcel handle the eight strings in one fixed order,
 * which both of them must keep.
 */
package org.soldavio.strikecom.net.response.post

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import org.soldavio.strikecom.util.Setting

open class Content : Parcelable {

    /**
     * Mapped from the JSON key titleRu; it serves as the Ru title and is the first fallback for
     * the En, Es and De title lookups.
     */
    @Expose @SerializedName("titleRu") var title: String? = null
    @Expose @SerializedName("titleEn") var titleEn: String? = null
    @Expose @SerializedName("titleEs") var titleEs: String? = null
    @Expose @SerializedName("titleDe") var titleDe: String? = null

    @Expose @SerializedName("contentRu") var contentRu: String? = null
    @Expose @SerializedName("contentEn") var contentEn: String? = null
    @Expose @SerializedName("contentEs") var contentEs: String? = null
    @Expose @SerializedName("contentDe") var contentDe: String? = null

    /**
     * Tries the requested language first, then Ru, then the rest in a fixed order; for example,
     * with d.EN, a null contentEn and a set contentRu, it returns contentRu. The result is null
     * only when all four are null, and any code that matches no branch takes the Ru-first branch.
     */
    fun getContent(lang: String): String? {
        val d = Setting.Default
        return when (lang) {
            // d.ES and d.GL both resolve to the Es text first.
            d.ES, d.GL -> contentEs ?: (contentRu ?: (contentEn ?: contentDe))
            d.EN -> contentEn ?: (contentRu ?: (contentDe ?: contentEs))
            d.DE -> contentDe ?: (contentRu ?: (contentEn ?: contentEs))
            else -> contentRu ?: (contentEn ?: (contentDe ?: contentEs))
        }
    }

    /**
     * Applies the same fallback scheme as getContent to the titles, with title standing in for Ru.
     */
    fun getName(lang: String): String? {
        val d = Setting.Default
        return when (lang) {
            d.ES, d.GL -> titleEs ?: (title ?: (titleEn ?: titleDe))
            d.EN -> titleEn ?: (title ?: (titleDe ?: titleEs))
            d.DE -> titleDe ?: (title ?: (titleEn ?: titleEs))
            else -> title ?: (titleEn ?: (titleDe ?: titleEs))
        }
    }

    constructor()

    /**
     * Reads the eight strings in exactly the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this() {
        title = parcel.readString()
        titleEn = parcel.readString()
        titleEs = parcel.readString()
        titleDe = parcel.readString()
        contentRu = parcel.readString()
        contentEn = parcel.readString()
        contentEs = parcel.readString()
        contentDe = parcel.readString()
    }

    override fun toString(): String {
        return "title: $title titleEn: $titleEn titleEs: $titleEs " +
                " titleDe: $titleDe contentRu: $contentRu contentEn: $contentEn contentEs: $contentEs contentDe: $contentDe"
    }

    /**
     * Returns zero because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * writeString records null as null, so readString gives back null for any absent variant.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(titleEn)
        parcel.writeString(titleEs)
        parcel.writeString(titleDe)
        parcel.writeString(contentRu)
        parcel.writeString(contentEn)
        parcel.writeString(contentEs)
        parcel.writeString(contentDe)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Content> = object : Parcelable.Creator<Content> {
            override fun createFromParcel(source: Parcel): Content {
                return Content(source)
            }

            override fun newArray(size: Int): Array<Content?> {
                return arrayOfNulls(size)
            }
        }
    }
}
