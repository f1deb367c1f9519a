/*
 * The wallet backend's refusal codes for setting a default card, deleting a card and choosing a
 * provider, and the error types the screen shows for them (each has its own dialog).
 */
package com.garravio.sdk.wallet

enum class CardErrorType {
    SystemTempError,
    SystemError,
    SystemFatalError,
    SetDefaultFail,
    MethodNotSupport,
    Reselect,
    ;

    companion object {
        fun fromProviderError(error: ProviderError): CardErrorType? = when (error) {
            ProviderError.Unsupported -> MethodNotSupport
            ProviderError.Unknown -> SystemError
        }

        fun fromSetDefaultError(error: CardErrorCode): CardErrorType? = when (error) {
            CardErrorCode.CardNotFound -> Reselect
            CardErrorCode.CardExpired -> SetDefaultFail
            CardErrorCode.Unknown -> SystemError
        }

        fun fromDeleteError(error: DeleteError): CardErrorType? = when (error) {
            DeleteError.CardNotFound -> Reselect
            DeleteError.GrantInvalid -> SystemTempError
            DeleteError.Unknown -> SystemError
        }
    }
}

enum class ProviderError(val code: String) {
    Unsupported("PROVIDER_UNSUPPORTED"),
    Unknown(""),
    ;

    companion object {
        fun from(code: String) = entries.firstOrNull { it.code == code } ?: Unknown
    }
}

/** Refusals of setting a default card. */
enum class CardErrorCode(val code: String) {
    CardNotFound("CARD_NOT_FOUND"),
    CardExpired("CARD_EXPIRED"),
    Unknown(""),
    ;

    companion object {
        fun from(code: String) = entries.firstOrNull { it.code == code } ?: Unknown
    }
}

enum class DeleteError(val code: String) {
    CardNotFound("CARD_NOT_FOUND"),
    GrantInvalid("GRANT_INVALID"),
    Unknown(""),
    ;

    companion object {
        fun from(code: String) = entries.firstOrNull { it.code == code } ?: Unknown
    }
}
