/*
 * The card entry page: shows the page at the URL given as "param3" (the provider's or the wallet's
 * own card entry page) in a WebView.
 */
package com.garravio.sdk.wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

class CardDetailFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        WebView(requireContext()).apply {
            // Links and form posts of the page stay in this view.
            webViewClient = WebViewClient()
            loadUrl(requireArguments().getString("param3")!!)
        }
}
