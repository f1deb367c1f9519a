/*
 * The wallet backend over HTTP (Retrofit + Gson). WalletRepository makes the card calls of the
 * manage screen; CardRepository is the signed-in user's side (their id and token, the wallet's
 * colours and provider options, the passcode check that gives a grant).
 */
package com.garravio.sdk.wallet

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

internal interface WalletApi {
    @GET("wallet/cards")
    suspend fun cards(@Header("Authorization") auth: String, @Query("userId") userId: String, @Query("type") type: String): Response<CardsResponse>

    @POST("wallet/cards/default")
    suspend fun setDefault(@Header("Authorization") auth: String, @Body body: Map<String, String>): Response<ApiResponse>

    @POST("wallet/cards/delete")
    suspend fun delete(@Header("Authorization") auth: String, @Body body: Map<String, String>): Response<ApiResponse>

    @POST("wallet/providers/select")
    suspend fun selectProvider(@Header("Authorization") auth: String, @Body body: Map<String, String>): Response<ProviderUrlResponse>

    @GET("wallet/colors")
    suspend fun colors(@Header("Authorization") auth: String, @Query("userId") userId: String): Response<ActionResult>

    @GET("wallet/providers")
    suspend fun providers(@Header("Authorization") auth: String, @Query("userId") userId: String): Response<DialogState>

    @POST("wallet/passcode")
    suspend fun passcode(@Header("Authorization") auth: String, @Body body: Map<String, String>): Response<GrantResponse>
}

private fun bearer(accessToken: String) = "Bearer $accessToken"

/** [baseUrl] ends with "/", e.g. ServerSettings.walletApiBaseUrl. */
class WalletRepository(val baseUrl: String) {
    internal val api: WalletApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(WalletApi::class.java)

    suspend fun fetchCards(accessToken: String, userId: String, type: String) =
        call { api.cards(bearer(accessToken), userId, type) }

    suspend fun setDefaultCard(accessToken: String, userId: String, cardId: String, type: String) =
        call { api.setDefault(bearer(accessToken), mapOf("userId" to userId, "cardId" to cardId, "type" to type)) }

    /** [grant] comes from the passcode check. */
    suspend fun deleteCard(accessToken: String, userId: String, cardId: String, grant: String) =
        call { api.delete(bearer(accessToken), mapOf("userId" to userId, "cardId" to cardId, "grant" to grant)) }

    /** The answer's url is the provider's card entry page. */
    suspend fun updateCardProvider(accessToken: String, userId: String, type: String, provider: String) =
        call { api.selectProvider(bearer(accessToken), mapOf("userId" to userId, "type" to type, "provider" to provider)) }
}

class CardRepository(val wallet: WalletRepository, val accessToken: String, val userId: String) {
    suspend fun fetchColors() = call { wallet.api.colors(bearer(accessToken), userId) }

    suspend fun fetchProviders() = call { wallet.api.providers(bearer(accessToken), userId) }

    /** A right [passcode] gives a grant for [destination] (e.g. "DeleteCreditCard"). */
    suspend fun verifyPasscode(passcode: String, destination: String) =
        call { wallet.api.passcode(bearer(accessToken), mapOf("userId" to userId, "passcode" to passcode, "destination" to destination)) }
}
