/*
 * Declares one GET on the absolute path /api/ that takes nat, inc and format as query parameters
 * and parses the body into GenUsers.
 */
package org.soldavio.strikecom.net

import io.reactivex.Observable
import org.soldavio.strikecom.net.response.generate.GenUsers
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiUser {
    @GET("/api/")
    fun getGUser(@Query("nat") nat: String,
                 @Query("inc") inc: String,
                 @Query("format") format: String) : Observable<GenUsers>
}
