/*
 * Gson body passed to UserManager's updateFcm and getUser, holding an fcm string and an optional
 * list of roles.
 */
package org.soldavio.strikecom.net.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UpdateUserRequest {

    @SerializedName("fcm")
    @Expose
    var fcm: String? = null

    @SerializedName("roles")
    @Expose
    var roles: MutableList<String?>? = null
}
