/*
 * Builds the manage screen's CreditCardManageViewModel from the user's repository (its wallet
 * calls, token and user id).
 */
package com.garravio.sdk.wallet

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** [context] and [cardId] (the host's card id) are not needed to build the view model. */
class CardViewModelFactory(
    context: Context,
    cardId: String,
    private val repository: CardRepository,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        CreditCardManageViewModel(
            repo = repository.wallet,
            accessToken = repository.accessToken,
            user = repository,
        ) as T
}
