/*
 * Where the app's servers are. Each base URL is a setting, read when a client is built; the starts
 * and tests point them at the stand-in on this machine.
 */
package com.torlanix.core.global.config

object ServerSettings {
    var shopApiBaseUrl = "https://shop-api.prod.example/"
    var walletApiBaseUrl = "https://wallet-api.prod.example/"
    var designCloudApiBaseUrl = "https://design-api.prod.example/"
}
