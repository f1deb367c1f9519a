/*
 * What a wallet backend call gives: the answer, a refusal with the backend's error code, or a
 * failure (no answer, or one that can't be read). [call] turns a Retrofit response into one.
 */
package com.garravio.sdk.wallet

import com.google.gson.Gson
import retrofit2.Response
import java.io.IOException

/** Base of every answer body the wallet backend gives. */
open class ApiResponse

class ApiError(val detail: ErrorDetail)

class ErrorDetail(val code: String)

sealed class ApiResult<out T> {
    class Success<T>(val data: T) : ApiResult<T>()

    /** The backend refused: [error] carries its code; [status] is the HTTP status. */
    class Error(val error: ApiError, val status: Int) : ApiResult<Nothing>() {
        val payload: String get() = error.detail.code
    }

    class Fatal(val payload: String?) : ApiResult<Nothing>()
}

internal suspend fun <T : ApiResponse> call(request: suspend () -> Response<T>): ApiResult<T> = try {
    val response = request()
    val body = response.body()
    if (response.isSuccessful && body != null) {
        ApiResult.Success(body)
    } else {
        val error = runCatching { Gson().fromJson(response.errorBody()?.string(), ApiError::class.java) }.getOrNull()
        if (error?.detail?.code != null) ApiResult.Error(error, response.code()) else ApiResult.Fatal("HTTP ${response.code()}")
    }
} catch (e: IOException) {
    ApiResult.Fatal(e.message)
}
