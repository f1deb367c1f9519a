/*
 * Readies the design-cloud app before its main page opens: runs the QuasaTraApp's init (the app
 * config from the design-cloud API) and tells whether it succeeded.
 */
package com.torlanix.core.design.cloud.domain.preinit

import com.quasatra.app.morpheus.InitState
import com.quasatra.app.morpheus.QuasaTraApp

class DCPreInitUseCase {
    suspend operator fun invoke(quasaTraApp: QuasaTraApp): Boolean {
        quasaTraApp.init()
        return quasaTraApp.initState.value == InitState.Success
    }
}
