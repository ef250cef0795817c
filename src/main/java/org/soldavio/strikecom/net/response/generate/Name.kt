/*
 * Holds first and last name parts from JSON and joins them into a display name with each part's
 * first letter uppercased.
 */
package org.soldavio.strikecom.net.response.generate

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Locale

class Name {

    @SerializedName("first")
    @Expose
    var first: String? = null

    @SerializedName("last")
    @Expose
    var last: String? = null

    fun getFullName(): String {

        // Each part is split into its first character, uppercased with the default locale, and the
        // rest, e.g. first ann and last lee give "Ann Lee".
        return "${first?.substring(0, 1)?.uppercase(Locale.getDefault())}" +
                "${first?.substring(1)} " +
                "${last?.substring(0, 1)?.uppercase(Locale.getDefault())}" +
                "${last?.substring(1)}"
    }


}
