/*
 * The wallet host's activity-scoped view model. It reads the wallet's settings from the host's
 * intent extras (through SavedStateHandle), holds the user's repository, loads the wallet colours
 * and the add-card provider options from the wallet backend, and carries what the wallet's pages
 * share: the toolbar style and the listed cards.
 */
package com.garravio.sdk.wallet

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class CreditCardViewModel(state: SavedStateHandle) : BaseViewModel() {
    val cardId: String? = state[CreditCardManageActivity.EXTRA_CARD_ID]

    private val repository = CardRepository(
        wallet = WalletRepository(baseUrl = state.get<String>(CreditCardManageActivity.EXTRA_BASE_URL)!!),
        accessToken = state.get<String>(CreditCardManageActivity.EXTRA_ACCESS_TOKEN).orEmpty(),
        userId = state.get<String>(CreditCardManageActivity.EXTRA_USER_ID).orEmpty(),
    )

    val toolbarStyle = MutableLiveData<ToolbarStyle>()
    val actionResult = MutableLiveData<ActionResult?>()
    val dialogState = MutableLiveData<DialogState?>()

    /** The cards the manage screen lists, for the pages opened from it. */
    val cards = MutableLiveData<List<CreditCardManageItemData>?>()

    init {
        // Without an answer the screen keeps its default colours and offers no provider options.
        viewModelScope.launch {
            handleResult(repository.fetchColors(), {}, {}, null, {}) { actionResult.value = it }
            handleResult(repository.fetchProviders(), {}, {}, null, {}) { dialogState.value = it }
        }
    }

    fun repository(): CardRepository = repository
}
