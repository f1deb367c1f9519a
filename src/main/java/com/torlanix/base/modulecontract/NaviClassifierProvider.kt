/*
 * Classifies the links the app is asked to open. The app's own deep links (torlanix://<screen>)
 * parse into an in-app navigator that starts that screen's Activity; a link to a screen with no
 * route here, and any other URL, parse to null, so the caller opens it another way.
 */
package com.torlanix.base.modulecontract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.torlanix.module.promotion.ui.v3.PromotionActivity

object NaviClassifierProvider {
    private val classifier = NaviClassifier(
        routes = mapOf(
            "promotion" to PromotionActivity::class.java,
        ),
    )

    fun getInstance(): NaviClassifier? = classifier
}

class NaviClassifier internal constructor(
    private val routes: Map<String, Class<out Activity>>,
) {
    fun parse(url: String?): AppNavigator? {
        val uri = url?.let { Uri.parse(it) } ?: return null
        val host = uri.host
        if (uri.scheme != APP_SCHEME || host == null) {
            return null
        }
        val activity = routes[host] ?: return null
        return AppNavigator(activity, uri)
    }

    private companion object {
        const val APP_SCHEME = "torlanix"
    }
}

class AppNavigator internal constructor(
    private val activity: Class<out Activity>,
    private val uri: Uri,
) {
    fun navigate(context: Context) {
        context.startActivity(Intent(context, activity).setData(uri))
    }
}
