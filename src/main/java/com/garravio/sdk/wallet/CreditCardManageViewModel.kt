/*
 * Manages the user's saved credit cards for a screen: it loads them on construction, keeps only
 * credit cards with credit-card details, and maps them to display items. It also handles choosing
 * a payment provider, setting a default card and deleting a card. Each network action turns
 * loading on, launches in viewModelScope and passes the repository result to handleResponse.
 * handleResponse posts errors, clears loading and then runs the success block. One-shot card
 * actions are posted and then reset to null straight away.
 */
package com.garravio.sdk.wallet

import android.graphics.Color
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garravio.sdk.wallet.data.paytype.PayType
import kotlinx.coroutines.launch

class CreditCardManageViewModel(
    private val repo: WalletRepository,
    private val accessToken: String,
    private val user: CardRepository
) : BaseViewModel() {

    private val _walletColors = MutableLiveData<CardInstalmentState>()

    private val _loading = MutableLiveData<Boolean>()

    /**
     * When the error mapper returns null, this stream is set to null, so an earlier error event is
     * cleared rather than replaced.
     */
    private val _error = MutableLiveData<CardErrorEvent<CardErrorType>>()
    private val _cards = MutableLiveData<List<CreditCardManageItemData>>()
    private val _paymentOptions = MutableLiveData<List<PaymentOption>>()
    private val _navigationUrl = MutableLiveData<String?>()
    private val _cardAction = MutableLiveData<CardActionType?>()

    val cards: LiveData<List<CreditCardManageItemData>> = _cards
    val options: LiveData<List<PaymentOption>> = _paymentOptions
    val instalmentState: LiveData<CardInstalmentState> = _walletColors
    val loading: LiveData<Boolean> = _loading
    val cardAction: LiveData<CardActionType?> = _cardAction
    val navigationUrl: MutableLiveData<String?> = _navigationUrl
    val error: MutableLiveData<CardErrorEvent<CardErrorType>> = _error

    // Set from outside; required before a card can be deleted.
    var selectedCardId: String? = null
    /**
     * Blocks overlapping setDefaultCard calls; it is cleared only in that call's onFinally
     * callback.
     */
    private var isDefaultUpdating = false

    init {
        // Cards are requested as soon as the view model is built, so repo, accessToken and user
        // must be ready at construction.
        loadCards()
    }

    /**
     * Extra providers keep their given order and the default option is appended last, keyed
     * "Default", the key that selectProvider checks for.
     */
    fun buildProviderOptions(defaultName: String, extraList: List<ProviderInfo>) {
        val options = extraList.map { PaymentOption(it.name, it.key) }.toMutableList()
        options.add(PaymentOption(defaultName, "Default"))
        _paymentOptions.value = options
    }

    fun selectProvider(provider: String) {
        // "Default" only sets a local navigation URL with no network call; any other key is sent
        // to the repository and the returned URL is posted.
        when (provider) {
            "Default" -> _navigationUrl.value = "${repo.baseUrl}wallet/credit-card"
            else -> {
                _loading.value = true
                viewModelScope.launch {
                    handleResponse(
                        repo.updateCardProvider(accessToken, user.userId ,"CreditCard", provider),
                        { code -> CardErrorType.fromProviderError(ProviderError.from(code)) }
                    ) { res -> _navigationUrl.value = res.url }
                }
            }
        }
    }

    fun loadCards() {
        _loading.value = true
        viewModelScope.launch {
            handleResponse(
                repo.fetchCards(accessToken, user.userId ,"CreditCard"),
                { _ -> CardErrorType.SystemFatalError }
            ) { cardsList ->
                _cards.value = toCardItems(cardsList.cards)
                _loading.value = false
            }
        }
    }

    /**
     * Routes a repository result: mapped errors and fatal errors go to the error stream,
     * loading is cleared when done, and successful data is passed to [onSuccess].
     */
    suspend fun <T : ApiResponse> handleResponse(
        result: ApiResult<T>,
        mapError: (String) -> CardErrorType?,
        onFinally: () -> Unit = {},
        onSuccess: (T) -> Unit
    ) {
        handleResult(
            result,
            { errorData ->
                _error.value = mapError(errorData.error.detail.code)?.let { CardErrorEvent(it, errorData.payload) }
            },
            { data -> _error.value = CardErrorEvent(CardErrorType.SystemFatalError, data.payload) },
            null,
            {
                // Runs on every outcome, so loading is cleared even on failure before the caller's
                // own onFinally runs.
                _loading.value = false
                onFinally()
            }
        ) { onSuccess(it) }
    }

    /**
     * For example, "1234" and "5678" give "1234****" and "****5678", so the result is ["1234",
     * "****", "****", "5678"].
     */
    fun splitCardNumber(cardPrefix: String, cardSuffix: String): List<String> =
        cardPrefix.padEnd(8, '*').chunked(4) + cardSuffix.padStart(8, '*').chunked(4)

    fun toCardItems(cards: List<CardData>): List<CreditCardManageItemData> =
        cards
            .filter { PayType.from(it.payType) == PayType.CreditCard }
            .mapNotNull { card ->
                val d = card.detail as? CreditCardDetails ?: return@mapNotNull null
                CreditCardManageItemData(
                    id = card.id,
                    holderName = d.holderName,
                    brand = d.brand?.name,
                    isDefault = card.isDefault,
                    isExpired = card.isExpired,
                    cardNumberChunks = splitCardNumber(d.cardPrefix, d.cardSuffix),
                    cardIssuer = d.issuer,
                    isActive = d.isActive
                )
            }

    fun applyWalletColors(walletColor: WalletColors) {
        // Color.parseColor throws IllegalArgumentException on an unparseable color string.
        _walletColors.value = CardInstalmentState(
            Color.parseColor(walletColor.primary),
            Color.parseColor(walletColor.secondary),
            Color.parseColor(walletColor.accent)
        )
    }

    fun setDefaultCard(item: CreditCardManageItemData) {
        if (isDefaultUpdating) return
        isDefaultUpdating = true
        viewModelScope.launch {
            _loading.value = true
            handleResponse(
                repo.setDefaultCard(accessToken, user.userId, item.id, "CreditCard"),
                { code -> CardErrorType.fromSetDefaultError(CardErrorCode.from(code)) },
                { isDefaultUpdating = false }
            ) { _ ->
                _cards.value = _cards.value?.map {
                    // After success the chosen card becomes the default and any previous default
                    // is unset, leaving at most one default.
                    when {
                        it.id == item.id -> it.copy(isDefault = true)
                        it.isDefault -> it.copy(isDefault = false)
                        else -> it
                    }
                }

                // Setting the action and then null on the main thread lets active observers see
                // SetDefault once, without it being replayed later.
                _cardAction.value = CardActionType.SetDefault
                _cardAction.value = null
            }
        }
    }

    fun deleteCard(grant: String?) {
        val cardId = selectedCardId
        // Without a grant and a selectedCardId, nothing is sent and loading is never turned
        // on.
        if (grant.isNullOrEmpty() || cardId.isNullOrEmpty()) return
        _loading.value = true
        viewModelScope.launch {
            handleResponse(
                repo.deleteCard(accessToken, user.userId , cardId, grant),
                { code -> CardErrorType.fromDeleteError(DeleteError.from(code)) }
            ) { _ ->
                _cardAction.value = CardActionType.Delete
                // The list is fetched again instead of removing the item locally; this sets
                // loading back on until that fetch completes.
                loadCards()
                _cardAction.value = null
            }
        }
    }

    companion object
}
