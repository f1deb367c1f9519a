/*
 * The wallet screen's data: what the wallet backend answers (cards, provider URL, colours, provider
 * options, passcode grant), the display items and states built from it, and the small enums that
 * the screen's navigation and actions use.
 */
package com.garravio.sdk.wallet

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

class CardsResponse(val cards: List<CardData>) : ApiResponse()

/** A wallet entry; [detail] is a [CreditCardDetails] when the backend marks it as credit-card details. */
class CardData(
    val id: String,
    val payType: String?,
    val isDefault: Boolean,
    val isExpired: Boolean,
    @JsonAdapter(CardDetailsAdapter::class) val detail: Any?,
)

class CreditCardDetails(
    val holderName: String,
    val brand: CardBrand?,
    val cardPrefix: String,
    val cardSuffix: String,
    val issuer: String,
    val isActive: Boolean,
)

enum class CardBrand { Visa, MasterCard, JCB, AmericanExpress }

/** Reads a card's details by their "kind"; details of any other kind stay plain JSON. */
internal class CardDetailsAdapter : JsonDeserializer<Any?> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Any? =
        if (json.isJsonObject && json.asJsonObject["kind"]?.asString == "CreditCard")
            context.deserialize<CreditCardDetails>(json, CreditCardDetails::class.java)
        else json
}

class ProviderUrlResponse(val url: String?) : ApiResponse()

class GrantResponse(val grant: String) : ApiResponse()

class WalletColors(val primary: String, val secondary: String, val accent: String)

/** The wallet's colours, published on CreditCardViewModel.actionResult. */
class ActionResult(val colors: WalletColors) : ApiResponse()

/** The add-card dialog's state, published on CreditCardViewModel.dialogState. */
class DialogState(val message: DialogMessage?) : ApiResponse()

class DialogMessage(val options: List<ProviderInfo>)

class ProviderInfo(val name: String, val key: String)

data class PaymentOption(val name: String, val key: String)

data class CreditCardManageItemData(
    val id: String,
    val holderName: String,
    val brand: String?,
    val isDefault: Boolean,
    val isExpired: Boolean,
    val cardNumberChunks: List<String>,
    val cardIssuer: String,
    val isActive: Boolean,
)

/** The wallet colours as the card list draws them (text, background, accent). */
data class CardInstalmentState(
    val primaryColor: Int = 0xFF212121.toInt(),
    val secondaryColor: Int = 0xFFF5F5F5.toInt(),
    val accentColor: Int = 0xFF757575.toInt(),
)

data class ToolbarStyle(val containerColor: Int, val isLightStatusBar: Boolean)

/** An error to show; [detail] is the backend's code or the failure, shown beside the message. */
class CardErrorEvent<T>(val type: T, val detail: String?)

enum class CardActionType { Delete, SetDefault }

enum class NavigationMode { AddStack }

enum class InstalmentType { OpenInstalment, InstalmentExplanation }

enum class ErrorType { SystemError }
