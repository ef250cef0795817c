/*
 * Wraps the results array of a generated-user JSON response; getUser returns its first entry, or
 * null when the array is empty.
 */
package org.soldavio.strikecom.net.response.generate

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GenUsers {

    @SerializedName("results")
    @Expose
    var results: List<UserGen> = mutableListOf()

    fun getUser(): UserGen? {

        return if (results.isNotEmpty()) {

            results[0]

        } else {

            null

        }

    }

}
