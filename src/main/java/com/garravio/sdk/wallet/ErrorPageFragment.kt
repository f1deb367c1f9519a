/*
 * The wallet's error page (showErrorPage): the error's message and a retry that goes back and
 * reloads the page below.
 */
package com.garravio.sdk.wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment

/**
 * Needs the "ErrorType" argument holding an ErrorType name, as showErrorPage puts it. A missing or
 * unknown name throws when the view is created.
 */
class ErrorPageFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        ComposeView(requireContext()).apply {
            // ErrorType has only SystemError, so every page shows the system error description.
            // Adding a type means adding a branch here.
            val message = when (ErrorType.valueOf(requireArguments().getString("ErrorType")!!)) {
                ErrorType.SystemError -> R.string.error_dialog_system_description
            }
            setContent {
                Column(Modifier.fillMaxSize().background(Color.White).padding(24.dp)) {
                    Text(stringResource(message))
                    Button(onClick = ::retry) { Text(stringResource(R.string.error_page_retry)) }
                }
            }
        }

    private fun retry() {
        // The reload is asked for before going back. The activity's fragment manager holds the
        // result until a started listener from registerReload takes it.
        requestReload()
        parentFragmentManager.popBackStack()
    }
}
