/*
 * Builds the Retrofit client for ApiImage in the same way as ApiRest.getApi, but with 90-second
 * read and connect timeouts and the write timeout left at OkHttp's default.
 */
package org.soldavio.strikecom.net

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class ImageRest {
    companion object {
        internal fun getApi(): ApiImage {
            val interceptor = HttpLoggingInterceptor()
            interceptor.level = HttpLoggingInterceptor.Level.NONE
            val client = OkHttpClient.Builder()
                    .addInterceptor(interceptor)
                    .readTimeout(90L, TimeUnit.SECONDS)
                    .connectTimeout(90L, TimeUnit.SECONDS)
                    .build()

            // The base URL has no path, so host maps it to the override server's root alone, and
            // ApiImage's absolute /3/image path resolves against that root either way.
            return Retrofit.Builder()
                    .baseUrl(ApiRest.host("https://api.imgur.com"))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
                    .create(ApiImage::class.java)
        }
    }
}
