/*
 * Holds the configs that the app fetched from the design-cloud API: the app config (routes and
 * home page) once QuasaTraApp.init has it.
 */
package com.quasatra.app.morpheus.core

import com.quasatra.app.morpheus.model.AppConfig

class ConfigStore {
    @Volatile
    var appConfig: AppConfig? = null
}
