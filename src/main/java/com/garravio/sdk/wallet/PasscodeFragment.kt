/*
 * The passcode page: checks the entered passcode with the wallet backend for the destination given
 * as "passcode.destination"; a right one sets the fragment result "get.grant.request" with the
 * grant under "get.grant.result" and goes back, a wrong one shows a message and gives no grant.
 */
package com.garravio.sdk.wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Opened with "passcode.destination" in its arguments. The grant is set on the activity's fragment
 * manager, so the caller must listen for "get.grant.request" there.
 */
class PasscodeFragment : Fragment() {
    private val cardViewModel: CreditCardViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        ComposeView(requireContext()).apply {
            setContent {
                // Both values live only in this composition, so a recreated view starts with an
                // empty field and no message.
                var passcode by remember { mutableStateOf("") }
                var message by remember { mutableStateOf<String?>(null) }
                Column(Modifier.fillMaxSize().background(Color.White).padding(24.dp)) {
                    Text(stringResource(R.string.passcode_title))
                    OutlinedTextField(
                        value = passcode,
                        onValueChange = { passcode = it },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                    // Nothing shows until a check fails. Each later failure replaces the text.
                    message?.let { Text(it, color = Color.Red) }
                    // Passes the field's current text and a callback that puts a failure message
                    // under the field.
                    Button(onClick = { verify(passcode) { message = it } }) {
                        Text(stringResource(R.string.passcode_confirm))
                    }
                }
            }
        }

    private fun verify(passcode: String, onFailure: (String) -> Unit) {
        // A missing destination is sent as an empty string.
        val destination = requireArguments().getString("passcode.destination").orEmpty()
        // The check runs in the view's lifecycle scope, so it is cancelled if the view is
        // destroyed before the backend answers.
        viewLifecycleOwner.lifecycleScope.launch {
            // Any refusal, whatever its code, reads as a wrong passcode. A failure shows the
            // system description plus its payload, e.g. "HTTP 500" gives "… (HTTP 500)", and a
            // failure without a message shows the description alone.
            when (val result = cardViewModel.repository().verifyPasscode(passcode, destination)) {
                is ApiResult.Success -> {
                    val fragments = requireActivity().supportFragmentManager
                    fragments.setFragmentResult("get.grant.request", bundleOf("get.grant.result" to result.data.grant))
                    // navigateTo added this page on the same manager with addToBackStack, so
                    // popping removes it after the grant is set.
                    fragments.popBackStack()
                }
                is ApiResult.Error -> onFailure(getString(R.string.passcode_wrong))
                is ApiResult.Fatal -> onFailure(
                    formatErrorDescription(getString(R.string.error_dialog_system_description), result.payload)
                )
            }
        }
    }
}
