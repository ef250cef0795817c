/*
 * Represents one generated user from JSON, with an email, a nested Name and a nested Image. It
 * offers shortcuts into those nested objects, and getFullName and getImage return null when their
 * nested object is absent.
 */
package org.soldavio.strikecom.net.response.generate

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UserGen {

    @SerializedName("email")
    @Expose
    var email: String? = null

    @SerializedName("name")
    @Expose
    var name: Name? = null

    @SerializedName("picture")
    @Expose
    var picture: Image? = null

    fun getFullName(): String? {
        return name?.getFullName()
    }

    fun getImage(): String? {
        return picture?.large
    }

    fun getNameGen(): String {

        // Joins the raw first and last names with a dot and no case change, e.g. ann and lee give
        // ann.lee.
        return "${this.name?.first}." +
                "${this.name?.last}"

    }

}
