/*
 * The user's preferences that AppGlobal keeps: language and currency. A currency preference
 * holds the chosen and base currencies, the display configs of the currencies and the exchange
 * rates per base currency (rates scaled by 1000000, so 1.0 is 1000000).
 */
package com.quasatra.app.morpheus.model

class AppPreferences(
    var currencyPreference: CurrencyPreference? = null,
    var language: String = "en",
)

class CurrencyPreference(
    var currency: String? = null,
    var baseCurrency: String? = null,
    var currencyConfigs: List<CurrencyConfig>? = null,
    var exchangeRates: List<ExchangeRate>? = null,
)

data class CurrencyConfig(
    val code: String,
    val symbol: String,
    val decimalDigits: Int,
    val decimalSeparator: String,
    val groupSeparator: String,
    val display: String,
)

data class ExchangeRate(
    val baseCurrency: String,
    val rates: Map<String, Long>?,
)
