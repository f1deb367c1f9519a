/*
 * Tailors the welcome data to a member's CRM tier: the data needs the tier when it holds member
 * card levels, and a level's CMS data overrides the same entries of the CMS state.
 */
package com.torlanix.welcomepage

import com.google.gson.JsonObject
import com.torlanix.welcomepage.data.WelcomeComposeData

internal class WelcomePageDataUpdater {
    fun isMemberTierRequired(data: WelcomeComposeData): Boolean = !data.memberCardLevels.isNullOrEmpty()

    fun applyMemberCardLevel(cmsState: JsonObject, cmsData: JsonObject?): JsonObject =
        cmsState.deepCopy().apply {
            cmsData?.entrySet()?.forEach { (key, value) -> add(key, value) }
        }
}
