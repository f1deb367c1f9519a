/*
 * The app's analytics: each tracked event is written to the log (no analytics SDK).
 */
package com.torlanix.analytics

import android.net.Uri
import android.util.Log

/**
 * Writes each tracked call as one info log line under the "Analytics" tag, through the one shared
 * instance that getInstance returns.
 */
class AnalyticsManager private constructor() {
    fun trackUri(uri: Uri) {
        Log.i(TAG, "uri $uri")
    }

    fun trackSelectContent(
        contentType: String,
        itemId: String?,
        itemName: String?,
        viewType: String,
        listId: String?,
        listName: String?,
        url: String?,
        contentSource: String,
        value: String?,
    ) {
        Log.i(TAG, "select_content type=$contentType source=$contentSource url=$url view=$viewType")
    }

    fun updateMemberProperties() {
        Log.i(TAG, "member properties updated")
    }

    companion object {
        private const val TAG = "Analytics"
        /**
         * Created when the companion is first used; the private constructor makes this the only
         * instance.
         */
        private val instance = AnalyticsManager()

        fun getInstance(): AnalyticsManager = instance
    }
}
