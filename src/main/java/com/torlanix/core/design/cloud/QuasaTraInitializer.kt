/*
 * Sets a design-cloud app up with what the app's context holds: the user's language, which the
 * design-cloud API is asked in. Run when the app is created and again when a deferred event asks
 * for the app to be initialised anew.
 */
package com.torlanix.core.design.cloud

import android.content.Context
import com.quasatra.app.morpheus.QuasaTraApp

object QuasaTraInitializer {
    fun initialize(quasaTraApp: QuasaTraApp, context: Context) {
        quasaTraApp.appGlobal.updateLang(context.resources.configuration.locales[0].toLanguageTag())
    }
}
