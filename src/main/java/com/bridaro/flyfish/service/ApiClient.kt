/*
 * Builds Retrofit proxies for the two service interfaces on top of an OkHttpClient the caller
 * passes in, so any interceptors the caller added to that client, such as LogInterceptor, also
 * run. Both methods read the base URL from the flyfish.api.url system property, fall back to a
 * default when it is unset, and use Gson to convert JSON bodies.
 */
package com.bridaro.flyfish.service

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import kotlin.jvm.JvmStatic
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /**
     * Each call builds a new Retrofit instance, so the property is read again every time.
     */
    @JvmStatic
    fun createVpn(client: OkHttpClient): VpnApi {
        return Retrofit.Builder().baseUrl(System.getProperty("flyfish.api.url", "https://api.service.example")).client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(VpnApi::class.java)
    }

    @JvmStatic
    fun create(client: OkHttpClient): IApi {
        return Retrofit.Builder().baseUrl(System.getProperty("flyfish.api.url", "https://api.service.example")).client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()
            .create(IApi::class.java)
    }
}
