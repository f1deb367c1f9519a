/*
 * The shop app's Application: sets up the design-cloud app provider, which the welcome page and
 * the design-cloud main page read.
 */
package com.torlanix

import android.app.Application
import com.torlanix.core.design.cloud.QuasaTraAppProvider

class ShopApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        QuasaTraAppProvider.setUp(this)
    }
}
