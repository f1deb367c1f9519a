/*
 * Whether the app shows Google Ad Manager ads: the app's config decides.
 */
package com.torlanix.ads.google

import com.torlanix.core.global.config.NyConfigV2

object NyGoogleAdManagerSdkManager {
    fun isEnabled(): Boolean = NyConfigV2.googleAdManagerEnabled
}
