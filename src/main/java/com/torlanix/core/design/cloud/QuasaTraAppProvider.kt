/*
 * The app's one design-cloud app. The Application sets the provider up; the QuasaTraApp itself is
 * created on first use (on the main thread), for the shop's domain against the design-cloud API
 * at ServerSettings.designCloudApiBaseUrl, and set up with the app's context by
 * QuasaTraInitializer. getInitInfo tells what the app's init brought (null before it succeeded).
 */
package com.torlanix.core.design.cloud

import android.content.Context
import com.quasatra.app.morpheus.QuasaTraApp
import com.quasatra.app.morpheus.ServerType
import com.quasatra.app.morpheus.model.ServerConfig
import com.torlanix.R
import com.torlanix.core.global.config.ServerSettings

class QuasaTraAppProvider private constructor(private val context: Context) {
    private val app by lazy {
        QuasaTraApp(
            domain = context.getString(R.string.shop_domain),
            serverConfig = ServerConfig(ServerType.Production, ServerSettings.designCloudApiBaseUrl),
        ).also { QuasaTraInitializer.initialize(it, context) }
    }

    fun getQuasaTraApp(): QuasaTraApp = app

    fun getInitInfo(): InitInfo? =
        app.appMachine.context.appConfig?.let { InitInfo(HomePageMeta(it.homePagePath)) }

    companion object {
        private lateinit var instance: QuasaTraAppProvider

        fun setUp(context: Context) {
            instance = QuasaTraAppProvider(context.applicationContext)
        }

        fun getInstance(): QuasaTraAppProvider = instance
    }
}

class InitInfo(val homePageMeta: HomePageMeta?)

class HomePageMeta(val homePagePath: String?)
