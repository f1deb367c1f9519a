/*
 * The VIP member displays whose layout and language the shop backend serves, by their API value.
 */
package com.torlanix.data.model.memberzone.custom

enum class VipMemberDisplayType(val value: String) {
    CustomVipMember("CustomVipMember"),
}
