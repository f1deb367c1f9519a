/*
 * Navigation to a web page from a screen: the page opens in the device's browser. Without a
 * screen (activity) nothing opens.
 */
package com.torlanix.web

import androidx.fragment.app.FragmentActivity

import com.torlanix.utils.ActivityNavUtils

object NavigatorManagerUtils {
    fun navigateTo(activity: FragmentActivity?, url: String?) {
        activity?.let { ActivityNavUtils.openUrl(it, url) }
    }
}
