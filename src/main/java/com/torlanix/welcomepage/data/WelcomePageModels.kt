/*
 * The shop backend's answers that the welcome page reads (Gson models, fields named as the API
 * names them). Sections that the page only stores, not reads, stay JSON objects.
 */
package com.torlanix.welcomepage.data

import com.google.gson.JsonObject

class AppNotification(val Status: String, val OfflineMessage: String?)

class MemberStatus(val IsLoggedIn: Boolean, val IsVipMemberEnabled: Boolean)

class VipMemberDataRoot(val datum: VipMemberData?)

class VipMemberData(val vipShopMemberCard: VipShopMemberCard?)

class VipShopMemberCard(val id: Long)

class CustomFieldTemplateResponse(val Data: List<JsonObject>?)

class VipMemberDisplaySettingsResponse(val Data: VipMemberDisplaySettings?)

class VipMemberDisplaySettings(val IsShowCustomVipMember: Boolean)

class CrmMemberTierData(val Data: CrmMemberTier)

class CrmMemberTier(val MemberCardLevel: Int)

/** The welcome page's combined data; [memberCardLevels] tailor it to a member's CRM tier. */
data class WelcomeComposeData(
    val shopContract: JsonObject? = null,
    val shopContractSetting: JsonObject? = null,
    val shopStaticSetting: JsonObject? = null,
    val cmsState: JsonObject? = null,
    val promoteCodeSetting: JsonObject? = null,
    val referrerInfo: JsonObject? = null,
    val displayStoreListSetting: JsonObject? = null,
    val crmSalePageData: JsonObject? = null,
    val memberCardLevels: List<MemberCardLevelData>? = null,
)

class MemberCardLevelData(val level: Int, val cmsData: JsonObject?, val crmSalePageData: JsonObject?)
