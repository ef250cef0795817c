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
         * Each call builds a new OkHttpClient and Retrofit, so the instances share no connection
         * pool. Level NONE passes traffic through unlogged. TIME_OUT applies separately to
         * connect, read and write, 30 s each, not to the whole call.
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

            // The trailing slash keeps "v2" in resolved URLs, so "{lang}/me" becomes
            // api/v2/{lang}/me.
            return Retrofit.Builder()
                    .baseUrl("https://api-host.example/api/v2/")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
                    .create(Api::class.java)
        }
    }
}
