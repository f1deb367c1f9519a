/*
 * The app's shared handler for errors of its API calls: each one is written to the log.
 */
package com.torlanix.base.retrofit

import android.util.Log

object ApiErrorHandler {
    fun handle(throwable: Throwable) {
        Log.e("ApiErrorHandler", "API call failed: " + throwable.message, throwable)
    }
}
