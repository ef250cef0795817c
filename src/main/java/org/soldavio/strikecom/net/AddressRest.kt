/*
 * Supplies a Retrofit service for address lookups, set up with 30-second connect and read
 * timeouts, RxJava2 call adapters and Gson parsing.
 */
package org.soldavio.strikecom.net

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class AddressRest {
    companion object {
        private var BASE_URL = "https://geocode-maps.yandex.ru/"
        /**
         * Every read of api builds a new OkHttp client and Retrofit instance, so callers that keep
         * the returned service avoid repeating that work.
         */
        internal val api: ApiIAddress
            get() {
                val loggingIntercept = HttpLoggingInterceptor()
                // With level NONE the interceptor logs nothing about requests or responses.
                loggingIntercept.level = HttpLoggingInterceptor.Level.NONE
                val client = OkHttpClient.Builder().addInterceptor(loggingIntercept)
                    .readTimeout(30, TimeUnit.SECONDS).connectTimeout(30, TimeUnit.SECONDS).build()
                // The base URL is passed through ApiRest.host before Retrofit uses it.
                val retrofit = Retrofit.Builder().baseUrl(ApiRest.host(BASE_URL))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create()).client(client).build()
                return retrofit.create(ApiIAddress::class.java)
            }
    }
}
