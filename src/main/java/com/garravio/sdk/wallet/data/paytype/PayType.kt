/*
 * How a wallet entry pays, as the wallet backend names it in a card's "payType".
 */
package com.garravio.sdk.wallet.data.paytype

enum class PayType {
    CreditCard,
    ;

    companion object {
        /** The pay type named [payType], or null for a name this SDK does not know. */
        fun from(payType: String?): PayType? = entries.firstOrNull { it.name == payType }
    }
}
