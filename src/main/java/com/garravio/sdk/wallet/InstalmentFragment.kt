/*
 * The instalment page: for OpenInstalment the instalment plans of the card whose id is "param1"
 * (found among the cards the manage screen shares), for InstalmentExplanation how instalments work.
 */
package com.garravio.sdk.wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

/**
 * Arguments are "InstalmentType", holding an InstalmentType name, and, for OpenInstalment, the
 * card's id under "param1".
 */
class InstalmentFragment : Fragment() {
    private val cardViewModel: CreditCardViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        ComposeView(requireContext()).apply {
            val args = requireArguments()
            val text = when (InstalmentType.valueOf(args.getString("InstalmentType")!!)) {
                InstalmentType.OpenInstalment -> {
                    // The card is looked up once, among the cards bindViewModel shared at the
                    // moment this view is created. Later changes to the list do not update the
                    // page.
                    val card = cardViewModel.cards.value?.firstOrNull { it.id == args.getString("param1") }
                    // The chunks are joined with spaces, so chunks "12" and "34" give "12 34".
                    // With no matching card, or no shared list, an empty string goes into the plan
                    // text.
                    getString(R.string.instalment_plans, card?.cardNumberChunks?.joinToString(" ").orEmpty())
                }
                InstalmentType.InstalmentExplanation -> getString(R.string.instalment_explanation)
            }
            // The text is fixed here; setContent only draws it.
            setContent {
                Text(text, Modifier.fillMaxSize().background(Color.White).padding(24.dp))
            }
        }
}
