/*
 * Declares one Retrofit GET on the relative path 1.x/, sending format, geocode, apikey and lang as
 * query parameters and parsing the body directly as Address.
 */
package org.soldavio.strikecom.net

import io.reactivex.Observable
import org.soldavio.strikecom.net.response.address.Address
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiIAddress {
    @GET("1.x/")
    fun getAddress(@Query("format") format: String,
                   @Query("geocode") geocode: String,
                   @Query("apikey") apikey: String,
                   @Query("lang") lang: String) : Observable<Address>
}
