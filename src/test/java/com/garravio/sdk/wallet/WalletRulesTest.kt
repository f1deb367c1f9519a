/*
 * Checks two layers of the wallet code: how refusal code strings map to the CardErrorType each
 * operation shows, and how WalletRepository turns backend answers into ApiResult values. The first
 * test runs lists of codes through each operation's parser and compares the whole lists. The
 * second runs the repository against a local BackendStub. Refusals must come back as Error
 * carrying the code and the HTTP status, while an answer without an error code, or no answer at
 * all, must come back as Fatal.
 */
package com.garravio.sdk.wallet

import com.torlanix.stub.BackendStub
import com.torlanix.stub.WalletBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the wallet jobs rest on: refusal codes → error dialogs, backend answers → results. */
@RunWith(RobolectricTestRunner::class)
class WalletRulesTest {
    @Test fun refusalCodesMapToTheirErrorTypes() {
        // An unknown code such as NEW_CODE is expected to fall back to SystemError in each of the
        // three mappings rather than throw.
        val setDefault = listOf("CARD_NOT_FOUND", "CARD_EXPIRED", "NEW_CODE")
            .map { CardErrorType.fromSetDefaultError(CardErrorCode.from(it)) }
        assertEquals(listOf(CardErrorType.Reselect, CardErrorType.SetDefaultFail, CardErrorType.SystemError), setDefault)
        val delete = listOf("CARD_NOT_FOUND", "GRANT_INVALID", "NEW_CODE").map { CardErrorType.fromDeleteError(DeleteError.from(it)) }
        assertEquals(listOf(CardErrorType.Reselect, CardErrorType.SystemTempError, CardErrorType.SystemError), delete)
        val provider = listOf("PROVIDER_UNSUPPORTED", "NEW_CODE").map { CardErrorType.fromProviderError(ProviderError.from(it)) }
        assertEquals(listOf(CardErrorType.MethodNotSupport, CardErrorType.SystemError), provider)
    }

    @Test fun backendAnswersBecomeRefusalsOrFailures() = runBlocking {
        BackendStub(listOf(WalletBackend())).start().use { wallet ->
            val repo = WalletRepository(wallet.baseUrl)
            val refused = repo.deleteCard("token-u1001", "u1001", "c2", "no-grant") as ApiResult.Error
            assertEquals("GRANT_INVALID" to 403, refused.error.detail.code to refused.status)
            val unauthorized = repo.fetchCards("stolen", "u1001", "CreditCard") as ApiResult.Error
            assertEquals("UNAUTHORIZED" to 401, unauthorized.payload to unauthorized.status)
        }
        // an answer without an error code, and no answer at all
        BackendStub(emptyList()).start().use { none ->
            assertEquals("HTTP 404", (WalletRepository(none.baseUrl).fetchCards("t", "u", "CreditCard") as ApiResult.Fatal).payload)
        }
        // Starting the stub and then closing it leaves a base URL with no listener, so the request
        // fails at connection time, and that too must come back as Fatal.
        val down = BackendStub(emptyList()).start().apply { close() }
        assertTrue(WalletRepository(down.baseUrl).fetchCards("t", "u", "CreditCard") is ApiResult.Fatal)
    }
}
