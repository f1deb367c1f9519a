/*
 * The welcome page's data: asks the shop backend (at ServerSettings.shopApiBaseUrl, for the shop of
 * NyConfigV2.getShopId()) for the app status, the member's login and VIP data, the custom field
 * templates, the VIP member display settings and the welcome data, sending the member's login
 * token, and stores what the page loads in the app's "shop_data" preferences, where the login
 * leaves that token.
 */
package com.torlanix.welcomepage

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.torlanix.base.retrofit.shopApi
import com.torlanix.core.global.config.NyConfigV2
import com.torlanix.data.model.productcard.TemplateType
import com.torlanix.welcomepage.data.AppNotification
import com.torlanix.welcomepage.data.CrmMemberTierData
import com.torlanix.welcomepage.data.CustomFieldTemplateResponse
import com.torlanix.welcomepage.data.MemberStatus
import com.torlanix.welcomepage.data.VipMemberDataRoot
import com.torlanix.welcomepage.data.VipMemberDisplaySettingsResponse
import com.torlanix.welcomepage.data.WelcomeComposeData
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * One instance belongs to each view model. Each fetch is a suspending backend call that returns
 * the parsed answer and stores nothing; the set, save and update methods only write to preferences
 * and make no request.
 */
class WelcomePageRepository(context: Context) {
    /**
     * This is the same "shop_data" file that WalletLauncher opens through PREFERENCES, so the
     * token and sections stored here are visible there too.
     */
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val gson = Gson()
    private val api = shopApi<WelcomePageApi>()
    /**
     * This getter reads NyConfigV2 on every request instead of once, so the shop id in use is
     * always the current one.
     */
    private val shopId get() = NyConfigV2.getShopId()
    /**
     * Kept in memory only. It stays null until setLoginToken runs, so any member call made earlier
     * goes out without an Authorization header, since Retrofit leaves out a header whose value is
     * null.
     */
    private var authorization: String? = null

    /**
     * These flags can only go from false to true, through finishLoginCheck and finishMemberCheck;
     * nothing here sets them back.
     */
    internal var isLoginCheckFinished = false
        private set
    internal var isMemberCheckFinished = false
        private set

    suspend fun fetchAppNotification(): AppNotification = api.getAppNotification(shopId)

    /**
     * This only reads the stored token; the caller must pass it to setLoginToken before the member
     * calls can send it.
     */
    fun fetchLoginToken(): String? = preferences.getString(LOGIN_TOKEN, null)

    /**
     * For example, "abc" becomes "Bearer abc", and null clears the header value.
     */
    fun setLoginToken(token: String?) {
        authorization = token?.let { "Bearer $it" }
    }

    /**
     * Without a token this returns false and makes no request; with a token the backend's
     * IsLoggedIn decides.
     */
    suspend fun isLoggedIn(): Boolean = authorization != null && api.getMemberStatus(shopId, authorization).IsLoggedIn

    /**
     * Unlike isLoggedIn, this has no guard for a missing token: it calls the same members/me
     * endpoint even when authorization is null.
     */
    suspend fun isVipMemberEnabled(): Boolean = api.getMemberStatus(shopId, authorization).IsVipMemberEnabled

    fun finishLoginCheck() {
        isLoginCheckFinished = true
    }

    fun finishMemberCheck() {
        isMemberCheckFinished = true
    }

    suspend fun fetchVipMemberData(): VipMemberDataRoot = api.getVipMemberData(shopId, authorization)

    fun setVipMemberData(data: VipMemberDataRoot) = store("vipMemberData", data)

    suspend fun fetchVipMemberItemData(cardId: Long): JsonObject = api.getVipMemberCard(shopId, cardId, authorization)

    fun setVipMemberItemData(data: JsonObject) = store("vipMemberItemData", data)

    suspend fun fetchTemplate(type: TemplateType): CustomFieldTemplateResponse = api.getCustomFieldTemplates(shopId, type)

    /**
     * Each list is stored under its own key, and a null list removes only that key.
     */
    fun saveCustomFieldTemplates(productCardTemplates: List<JsonObject>?, productPageTemplates: List<JsonObject>?) {
        store("productCardTemplates", productCardTemplates)
        store("productPageTemplates", productPageTemplates)
    }

    suspend fun fetchVipMemberDisplaySettings(): VipMemberDisplaySettingsResponse =
        api.getVipMemberDisplaySettings(shopId)

    /**
     * The type is sent as the "type" query parameter of the display-layout endpoint.
     */
    suspend fun fetchVipMemberDisplayLayout(type: String): JsonObject = api.getVipMemberDisplayLayout(shopId, type)

    /**
     * The answer is a flat map from text key to text.
     */
    suspend fun fetchVipMemberDisplayLanguage(type: String): Map<String, String> =
        api.getVipMemberDisplayLanguage(shopId, type)

    suspend fun fetchWelcomeComposeData(): WelcomeComposeData = api.getWelcomeComposeData(shopId)

    /**
     * This needs the member's token, because the tier read from Data.MemberCardLevel is the
     * signed-in member's.
     */
    suspend fun fetchCrmMemberTierData(): CrmMemberTierData = api.getCrmMemberTier(shopId, authorization)

    /**
     * Each of these update methods stores one section of WelcomeComposeData under a key spelled
     * like that section's field.
     */
    fun updateShopContract(data: JsonObject) = store("shopContract", data)

    fun updateShopContractSetting(data: JsonObject) = store("shopContractSetting", data)

    fun updateShopStaticSetting(data: JsonObject) = store("shopStaticSetting", data)

    fun updateCmsState(data: JsonObject) = store("cmsState", data)

    fun updatePromoteCodeSetting(data: JsonObject) = store("promoteCodeSetting", data)

    fun updateReferrerInfo(data: JsonObject) = store("referrerInfo", data)

    fun updateDisplayStoreListSetting(data: JsonObject) = store("displayStoreListSetting", data)

    fun updateCrmSalePageData(data: JsonObject) = store("crmSalePageData", data)

    /** Stores [value] as JSON under [key]; null removes it. */
    private fun store(key: String, value: Any?) {
        // apply writes to disk later, but reads through the same preferences see the new value at
        // once; Gson turns lists and JsonObjects into JSON text.
        preferences.edit().putString(key, value?.let { gson.toJson(it) }).apply()
    }

    companion object {
        const val PREFERENCES = "shop_data"
        /**
         * The repository reads this key but never writes it; the token comes from the login.
         */
        const val LOGIN_TOKEN = "loginToken"
    }
}

/**
 * Retrofit interface; each path is relative to the shop API's base URL, and {shopId} is filled in
 * from the Int argument.
 */
internal interface WelcomePageApi {
    @GET("api/shops/{shopId}/app-notification")
    suspend fun getAppNotification(@Path("shopId") shopId: Int): AppNotification

    /**
     * A single request answers both the login flag and the VIP flag, so calling isLoggedIn and
     * isVipMemberEnabled sends it twice.
     */
    @GET("api/shops/{shopId}/members/me")
    suspend fun getMemberStatus(
        @Path("shopId") shopId: Int,
        @Header("Authorization") authorization: String?,
    ): MemberStatus

    @GET("api/shops/{shopId}/vip-member")
    suspend fun getVipMemberData(
        @Path("shopId") shopId: Int,
        @Header("Authorization") authorization: String?,
    ): VipMemberDataRoot

    @GET("api/shops/{shopId}/vip-member/cards/{cardId}")
    suspend fun getVipMemberCard(
        @Path("shopId") shopId: Int,
        @Path("cardId") cardId: Long,
        @Header("Authorization") authorization: String?,
    ): JsonObject

    /**
     * The template type becomes the "type" query parameter.
     */
    @GET("api/shops/{shopId}/custom-field-templates")
    suspend fun getCustomFieldTemplates(
        @Path("shopId") shopId: Int,
        @Query("type") type: TemplateType,
    ): CustomFieldTemplateResponse

    @GET("api/shops/{shopId}/vip-member/display-settings")
    suspend fun getVipMemberDisplaySettings(@Path("shopId") shopId: Int): VipMemberDisplaySettingsResponse

    @GET("api/shops/{shopId}/vip-member/display-layout")
    suspend fun getVipMemberDisplayLayout(@Path("shopId") shopId: Int, @Query("type") type: String): JsonObject

    @GET("api/shops/{shopId}/vip-member/display-language")
    suspend fun getVipMemberDisplayLanguage(
        @Path("shopId") shopId: Int,
        @Query("type") type: String,
    ): Map<String, String>

    @GET("api/shops/{shopId}/welcome")
    suspend fun getWelcomeComposeData(@Path("shopId") shopId: Int): WelcomeComposeData

    @GET("api/shops/{shopId}/crm/member-tier")
    suspend fun getCrmMemberTier(
        @Path("shopId") shopId: Int,
        @Header("Authorization") authorization: String?,
    ): CrmMemberTierData
}
