/*
 * Base of the wallet's view models: routes a backend result to the caller's handlers.
 */
package com.garravio.sdk.wallet

import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel() {
    /**
     * A refusal goes to [onError] (to [onUnauthorized] instead when given and the token was
     * refused), a failure to [onFatal]; [onFinally] runs on every outcome, after an error and
     * before [onSuccess] gets the answer.
     */
    fun <T : ApiResponse> handleResult(
        result: ApiResult<T>,
        onError: (ApiResult.Error) -> Unit,
        onFatal: (ApiResult.Fatal) -> Unit,
        onUnauthorized: ((ApiResult.Error) -> Unit)?,
        onFinally: () -> Unit,
        onSuccess: (T) -> Unit,
    ) {
        when (result) {
            is ApiResult.Success -> {
                onFinally()
                onSuccess(result.data)
            }
            is ApiResult.Error -> {
                if (result.status == 401 && onUnauthorized != null) onUnauthorized(result) else onError(result)
                onFinally()
            }
            is ApiResult.Fatal -> {
                onFatal(result)
                onFinally()
            }
        }
    }
}
