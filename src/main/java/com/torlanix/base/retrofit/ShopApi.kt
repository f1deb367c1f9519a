/*
 * Builds a Retrofit client of the shop backend (at ServerSettings.shopApiBaseUrl, read each time a
 * client is built) for the given API interface.
 */
package com.torlanix.base.retrofit

import com.torlanix.core.global.config.ServerSettings
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal inline fun <reified T> shopApi(): T =
    Retrofit.Builder()
        .baseUrl(ServerSettings.shopApiBaseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(T::class.java)
