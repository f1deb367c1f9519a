/*
 * What the wallet's pages use from their host activity: opening a page on top (navigateTo), the
 * message dialog, the error page and its reload, the bundle helpers, and the binding that shares
 * the manage screen's cards with the activity's other pages.
 */
package com.garravio.sdk.wallet

import android.app.AlertDialog
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

private const val RELOAD_REQUEST = "wallet.reload"

/** Opens [fragment] with [args] over the current page; back returns to it. */
fun FragmentActivity.navigateTo(fragment: Fragment, args: Bundle, baseAnimation: NavigationMode) {
    fragment.arguments = args
    when (baseAnimation) {
        NavigationMode.AddStack -> supportFragmentManager.beginTransaction()
            .add(android.R.id.content, fragment)
            .addToBackStack(null)
            .commit()
    }
}

fun stringBundleOf(key: String, value: String): Bundle = Bundle().apply { putString(key, value) }

/** Puts the enum's name; read it back with valueOf. */
fun Bundle.putEnum(key: String, value: Enum<*>) = putString(key, value.name)

/** A message with one button; the button runs [onClickListener]. */
fun FragmentActivity.showMessageDialog(desc: String, onClickListener: (FragmentActivity) -> Unit) {
    AlertDialog.Builder(this)
        .setMessage(desc)
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok) { _, _ -> onClickListener(this) }
        .show()
}

/** The error page: its retry goes back and runs the reload of the page below (registerReload). */
fun FragmentActivity.showErrorPage(type: ErrorType) =
    navigateTo(ErrorPageFragment(), Bundle().apply { putEnum("ErrorType", type) }, NavigationMode.AddStack)

internal fun Fragment.registerReload(reload: () -> Unit) {
    requireActivity().supportFragmentManager.setFragmentResultListener(RELOAD_REQUEST, viewLifecycleOwner) { _, _ ->
        reload()
    }
}

internal fun Fragment.requestReload() {
    requireActivity().supportFragmentManager.setFragmentResult(RELOAD_REQUEST, Bundle())
}

/** The error's detail (a code or failure) follows the message. */
fun formatErrorDescription(desc: String, detail: String?): String =
    if (detail.isNullOrEmpty()) desc else "$desc ($detail)"

/** The activity-scoped state the manage screen shares with the wallet's other pages. */
class CardRefs(val cardViewModel: CreditCardViewModel)

/** While the view lives, the listed cards are shared on [refs] (InstalmentFragment reads them). */
internal fun Fragment.bindViewModel(viewModel: CreditCardManageViewModel, refs: CardRefs) {
    viewModel.cards.observe(viewLifecycleOwner) { refs.cardViewModel.cards.value = it }
}
