/*
 * The shop's global config: one in-memory source that the app's screens read and the welcome page
 * writes. Tests set its values directly.
 */
package com.torlanix.core.global.config

/**
 * Plain mutable fields with no locking. Each getter returns the field as it is at that moment, so
 * a read before the welcome page writes a value gets the default set here. Being internal, the
 * fields can be set directly from the module's tests.
 */
object NyConfigV2 {
    internal var shopId = 1
    internal var storeStockPagingEnabled = true
    internal var allStoreOutOfStockEnabled = false
    internal var googleAdManagerEnabled = true
    /**
     * The JSON strings are stored just as given and are not parsed here. Each setter replaces the
     * earlier value, and only the display-language map can be set back to null.
     */
    internal var jsonVipDisplaySettings: String? = null
    internal var customVipMember = false
    internal var jsonCustomVipMemberDisplay: String? = null
    internal var customVipMemberDisplayLanguage: Map<String, String>? = null

    fun getShopId(): Int = shopId

    fun isStoreStockPagingEnabled(): Boolean = storeStockPagingEnabled

    fun isAllStoreOutOfStockEnabled(): Boolean = allStoreOutOfStockEnabled

    fun setJsonVipDisplaySettings(json: String) {
        jsonVipDisplaySettings = json
    }

    fun setIsCustomVipMember(isCustomVipMember: Boolean) {
        customVipMember = isCustomVipMember
    }

    fun setJsonCustomVipMemberDisplay(json: String) {
        jsonCustomVipMemberDisplay = json
    }

    fun setCustomVipMemberDisplayLanguage(language: Map<String, String>?) {
        customVipMemberDisplayLanguage = language
    }
}
