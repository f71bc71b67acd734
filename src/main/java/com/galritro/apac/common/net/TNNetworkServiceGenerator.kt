/*
 * Builds Retrofit clients for the backend's HTTP services: each gets its own OkHttp client with a
 * 30-second connect timeout and Gson to convert bodies.
 */
package com.galritro.apac.common.net

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object TNNetworkServiceGenerator {

    /** A Retrofit service whose every request names this device. */
    fun <S> createService(serviceClass: Class<S>, baseUrl: String, deviceImei: String): S {
        // The interceptor sets the DeviceId header on each request before it is sent, replacing
        // any value already there.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("DeviceId", deviceImei).build())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(serviceClass)
    }
}
