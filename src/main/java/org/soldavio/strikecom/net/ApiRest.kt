/*
 * Builds the Retrofit client for Api from an OkHttp client with a logging interceptor set to log
 * nothing and 30-second read, connect and write timeouts. The client points at a base URL that
 * host can redirect through a system property.
 */
package org.soldavio.strikecom.net

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class ApiRest {
    companion object {
        const val TIME_OUT = 30L
        const val IMAGE_TIME_OUT = 45000

        /**
         * With the system property strikecom.server set (e.g. "http://127.0.0.1:8080"), it takes the
         * place of the scheme and host of url and the path stays; unset, url is returned as it is.
         */
        internal fun host(url: String): String {
            val server = System.getProperty("strikecom.server") ?: return url
            return server.trimEnd('/') + "/" + url.substringAfter("://").substringAfter("/", "")
        }

        /**
         * Each call builds a new OkHttp client and a new proxy.
         */
        internal fun getApi(): Api {
            val interceptor = HttpLoggingInterceptor()
            interceptor.level = HttpLoggingInterceptor.Level.NONE
            val client = OkHttpClient.Builder()
                    .addInterceptor(interceptor)
                    .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                    .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                    .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
                    .build()

            // Retrofit requires the trailing slash on a base URL with path segments, and it lets
            // the relative {lang}/... paths append after v2/.
            return Retrofit.Builder()
                    .baseUrl(host("https://api-host.example/api/v2/"))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
                    .create(Api::class.java)
        }
    }
}
