/*
 * Builds a new Retrofit client for ApiUser on every getApi call, with RxJava 2 return types, Gson
 * parsing of JSON bodies, and an OkHttp client with 20-second read and connect timeouts.
 */
package org.soldavio.strikecom.net

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class UserRest {
  companion object {
    internal fun getApi(): ApiUser {
      val interceptor = HttpLoggingInterceptor()
      // Level NONE makes the logging interceptor record nothing, so it must be raised to see
      // requests and responses.
      interceptor.level = HttpLoggingInterceptor.Level.NONE
      val okHttpClient = OkHttpClient.Builder().addInterceptor(interceptor)
          .readTimeout(20, TimeUnit.SECONDS).connectTimeout(20, TimeUnit.SECONDS).build()
      val retrofit = Retrofit.Builder().baseUrl(ApiRest.host("https://randomuser.me"))
          .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
          .addConverterFactory(GsonConverterFactory.create()).client(okHttpClient).build()
      return retrofit.create(ApiUser::class.java)
    }
  }
}
