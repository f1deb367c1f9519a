/*
 * The card list of the manage screen (Compose): each card with its holder, number chunks, brand,
 * issuer, default/expired/active state and its actions (set as default, delete, instalments), then
 * the provider options for adding a card. Text and backgrounds follow the wallet colours.
 */
package com.garravio.sdk.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Lists the cards first, then the add-card provider options. Every tap only calls back with its
 * card or the option's key, so what an action does is up to the caller.
 */
@Composable
internal fun CreditCardManageScreen(
    cards: List<CreditCardManageItemData>?,
    options: List<PaymentOption>,
    instalmentState: CardInstalmentState,
    onSelectProvider: (String) -> Unit,
    onSetDefault: (CreditCardManageItemData) -> Unit,
    onDelete: (CreditCardManageItemData) -> Unit,
    onInstalment: (CreditCardManageItemData?) -> Unit,
) {
    // All three colours come from instalmentState as ARGB ints: primaryColor for text, accentColor
    // for borders, the default badge and all actions, and secondaryColor for the background.
    val text = Color(instalmentState.primaryColor)
    val accent = Color(instalmentState.accentColor)
    Column(
        Modifier.fillMaxSize().background(Color(instalmentState.secondaryColor))
            .verticalScroll(rememberScrollState()).padding(16.dp)
    ) {
        // A null list draws like an empty one, so only the provider part shows. The card's id is
        // its block's test tag.
        cards.orEmpty().forEach { card ->
            Column(
                Modifier.testTag(card.id).fillMaxWidth().padding(vertical = 8.dp)
                    .border(1.dp, accent, RoundedCornerShape(8.dp)).padding(12.dp)
            ) {
                Text(card.holderName, color = text, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    card.cardNumberChunks.forEach { Text(it, color = text) }
                }
                // A null brand is dropped from the line. For example, brand "B" with issuer "I"
                // reads "B · I", and a null brand shows "I" alone.
                Text(listOfNotNull(card.brand, card.cardIssuer).joinToString(" · "), color = text)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The default and expired badges can show together. Exactly one of active or
                    // inactive always follows them.
                    if (card.isDefault) Text(stringResource(R.string.credit_card_default), color = accent)
                    if (card.isExpired) Text(stringResource(R.string.credit_card_expired), color = Color.Red)
                    Text(stringResource(if (card.isActive) R.string.credit_card_active else R.string.credit_card_inactive), color = text)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Set as default is offered only on cards that are not already the default.
                    // Delete and instalments appear on every card.
                    if (!card.isDefault) Action(stringResource(R.string.credit_card_set_default), accent) { onSetDefault(card) }
                    Action(stringResource(R.string.delete_credit_card), accent) { onDelete(card) }
                    Action(stringResource(R.string.credit_card_instalment), accent) { onInstalment(card) }
                }
            }
        }
        // With no options, neither the heading nor any option row is drawn.
        if (options.isNotEmpty()) {
            Text(stringResource(R.string.credit_card_add_with), Modifier.padding(top = 16.dp), color = text, fontWeight = FontWeight.Bold)
        }
        // The option's key, not its shown name, goes to onSelectProvider.
        options.forEach { option -> Action(option.name, accent) { onSelectProvider(option.key) } }
    }
}

@Composable
private fun Action(label: String, color: Color, onClick: () -> Unit) {
    // The padding comes after clickable, so it falls inside the tappable area and makes the touch
    // target taller than the text.
    Text(label, Modifier.clickable(onClick = onClick).padding(vertical = 8.dp), color = color)
}
