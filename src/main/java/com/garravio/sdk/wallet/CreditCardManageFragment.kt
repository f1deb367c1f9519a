/*
 * Hosts the credit card management screen inside an XML layout. It styles a toolbar, renders a
 * Compose card list from a fragment-scoped CreditCardManageViewModel, and turns its LiveData
 * into a progress bar, toasts, dialogs and navigation. The activity-scoped CreditCardViewModel
 * supplies the card id and repository used to build the manage view model, and its action results
 * and dialog messages are forwarded into it. Deleting a card first stores the card's id on the
 * view model, then opens a passcode screen. Grant results arrive through the activity's fragment
 * result API, and every observer is bound to viewLifecycleOwner so it stops when the view is
 * destroyed.
 */
package com.garravio.sdk.wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels

import com.garravio.sdk.wallet.view.SimpleToolBar

/**
 * XML-hosted Fragment for credit card management.
 */
class CreditCardManageFragment : Fragment() {
    /**
     * Scoped to the host activity, so this is the same instance every other fragment of that
     * activity gets through activityViewModels, and it outlives this fragment's view.
     */
    private val cardViewModel: CreditCardViewModel by activityViewModels()
    /**
     * The factory runs lazily on first access, which happens in onViewCreated once the fragment is
     * attached; a null cardId is passed on as an empty string.
     */
    private val manageViewModel: CreditCardManageViewModel by viewModels {
        CardViewModelFactory(
            context = requireContext(),
            cardId = cardViewModel.cardId.orEmpty(),
            repository = cardViewModel.repository(),
        )
    }

    private fun showDeleteConfirm(item: CreditCardManageItemData) {
        val dialog = ConfirmDialog()
        // Only the default card gets the default-card wording; any other card gets the plain
        // wording.
        dialog.desc = if (item.isDefault == true)
            getString(R.string.delete_default_credit_card_confirm)
        else
            getString(R.string.delete_credit_card_confirm)
        dialog.cancelText = getString(R.string.cancel)
        dialog.onCancel = { }
        dialog.confirmText = getString(R.string.delete_credit_card)
        // Confirming only starts the passcode step through deleteCard; nothing is removed here.
        dialog.onConfirm = { deleteCard(item) }
        dialog.show(requireActivity())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_credit_card_manage, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<SimpleToolBar>(R.id.credit_card_manage_toolbar)
        toolbar.reset()

        val composeView = view.findViewById<ComposeView>(R.id.credit_card_manage_compose)
        val progressBar = view.findViewById<ProgressBar>(R.id.credit_card_manage_progressbar)

        // The toolbar colours are published through the shared view model instead of being applied
        // to a view here.
        cardViewModel.toolbarStyle.value =
            ToolbarStyle(
                containerColor = ContextCompat.getColor(requireContext(), R.color.black_100),
                isLightStatusBar = true
            )

        toolbar.setLeftIcon(
            res = R.drawable.icon_common_back,
            color = requireContext().getColor(R.color.black_900),
            onClickListener = { handleBack() }
        )

        val textColor = ContextCompat.getColor(requireContext(), R.color.black_900)
        toolbar.setTitle(getString(R.string.credit_card_manage_title))
        toolbar.setTitleColor(textColor)
        toolbar.setRightText(
            title = getString(R.string.credit_card_instalment_description),
            color = textColor,
            onClickListener = { openInstalmentExplanation() }
        )

        // Ties the composition to the view's lifecycle rather than the fragment's, so a recreated
        // view gets a fresh composition.
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        composeView.setContent {
            // cards has no initial value and stays null until the view model emits; options and
            // instalment state start as an empty list and a default CardInstalmentState.
            val cards = manageViewModel.cards.observeAsState().value
            val options = manageViewModel.options.observeAsState(emptyList()).value
            val instalmentState = manageViewModel.instalmentState.observeAsState(CardInstalmentState()).value
            CreditCardManageScreen(
                cards,
                options,
                instalmentState,
                manageViewModel::selectProvider,
                manageViewModel::setDefaultCard,
                ::showDeleteConfirm,
                ::openInstalment,
            )
        }

        cardViewModel.actionResult.observe(viewLifecycleOwner) { result ->
            result ?: return@observe
            manageViewModel.applyWalletColors(result.colors)
        }

        // Provider options are rebuilt only when the dialog state carries a message.
        cardViewModel.dialogState.observe(viewLifecycleOwner) { dialog ->
            dialog ?: return@observe
            val message = dialog.message ?: return@observe
            manageViewModel.buildProviderOptions(
                defaultName = getString(R.string.add_default_credit_card),
                extraList = message.options,
            )
        }

        // A null value leaves the progress bar's visibility unchanged.
        manageViewModel.loading.observe(viewLifecycleOwner) { isLoading ->
            if (isLoading != null) {
                progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
            }
        }
        manageViewModel.cardAction.observe(viewLifecycleOwner) { action ->
            action ?: return@observe
            // The when has no else branch, so each action type needs its own success text.
            val message = when (action) {
                CardActionType.Delete -> getString(R.string.credit_card_delete_success)
                CardActionType.SetDefault -> getString(R.string.credit_card_set_default_success)
            }
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        }
        // The value is a card entry page URL. Resetting it to null after navigating re-runs this
        // observer, which then returns early. This keeps a re-attached view from navigating again
        // for the same URL.
        manageViewModel.navigationUrl.observe(viewLifecycleOwner) { url ->
            if (url == null) return@observe
            requireActivity().navigateTo(
                CardDetailFragment(),
                stringBundleOf("param3", url),
                baseAnimation = NavigationMode.AddStack,
            )
            manageViewModel.navigationUrl.value = null
        }
        manageViewModel.error.observe(viewLifecycleOwner) { error ->
            error ?: return@observe
            val dismiss: (FragmentActivity) -> Unit = { clearDialog() }
            // Each error type is paired with the action for the dialog's button. The
            // temporary-error, set-default-failure and unsupported-method cases only clear the
            // error. SystemError goes back, SystemFatalError shows the error page, and Reselect
            // clears the error and reloads the cards.
            val (desc, action) = when (error.type) {
                CardErrorType.SystemTempError -> formatErrorDescription(
                    getString(R.string.error_dialog_system_description),
                    error.detail
                ) to dismiss
                CardErrorType.SystemError -> formatErrorDescription(
                    getString(R.string.error_dialog_system_description),
                    error.detail
                ) to { activity: FragmentActivity -> activity.onBackPressedDispatcher.onBackPressed() }
                CardErrorType.SystemFatalError -> formatErrorDescription(
                    getString(R.string.error_dialog_system_description),
                    error.detail
                ) to { activity: FragmentActivity -> showFatalError(activity) }
                CardErrorType.SetDefaultFail -> getString(R.string.credit_card_set_default_fail) to dismiss
                CardErrorType.MethodNotSupport ->
                    getString(R.string.dialog_desc_method_unsupported) to dismiss
                CardErrorType.Reselect ->
                    getString(R.string.dialog_desc_reselect) to { _: FragmentActivity -> onReselect() }
            }
            requireActivity().showMessageDialog(
                desc = desc,
                onClickListener = action
            )
        }
        // The grant result string, when present, is passed to the view model; a bundle without it
        // is ignored.
        listenForResult("get.grant.request") { result ->
            result.getString("get.grant.result")?.let { manageViewModel.deleteCard(it) }
        }

        registerReload { reloadCards() }
        bindViewModel(manageViewModel, CardRefs(cardViewModel))
    }

    /**
     * The listener is registered on the activity's fragment manager, so results set under this key
     * by any fragment of the activity reach it. Tying it to viewLifecycleOwner delivers results
     * only while the view is started and removes the listener when the view is destroyed.
     */
    private fun listenForResult(key: String, handler: (Bundle) -> Unit) {
        requireActivity().supportFragmentManager.setFragmentResultListener(
            key,
            viewLifecycleOwner
        ) { requestKey, result ->
            if (requestKey == key) handler(result)
        }
    }

    private fun deleteCard(item: CreditCardManageItemData) {
        // The id is stored on the view model before navigating, so it is still available after
        // the passcode screen returns.
        manageViewModel.selectedCardId = item.id
        requireActivity().navigateTo(
            PasscodeFragment(),
            stringBundleOf("passcode.destination", "DeleteCreditCard"),
            baseAnimation = NavigationMode.AddStack,
        )
    }

    private fun openInstalmentExplanation() {
        openInstalment(null, InstalmentType.InstalmentExplanation)
    }

    /**
     * Without an explicit type, OpenInstalment is used. openInstalmentExplanation passes a null
     * item, so param1 is put as null.
     */
    private fun openInstalment(
        item: CreditCardManageItemData?,
        type: InstalmentType = InstalmentType.OpenInstalment
    ) {
        requireActivity().navigateTo(
            InstalmentFragment(),
            Bundle().apply {
                putString("param1", item?.id)
                putEnum("InstalmentType", type)
            },
            baseAnimation = NavigationMode.AddStack,
        )
    }

    private fun onReselect() {
        // Clearing the error first makes the error observer see null and return early, so the old
        // dialog is not shown again before the reload.
        manageViewModel.error.value = null
        manageViewModel.loadCards()
    }

    private fun reloadCards() {
        manageViewModel.loadCards()
    }

    private fun showFatalError(activity: FragmentActivity) {
        activity.showErrorPage(ErrorType.SystemError)
    }

    private fun clearDialog() {
        manageViewModel.error.value = null
    }

    /**
     * Back goes through the activity's dispatcher, so any registered back callbacks run before the
     * default back behaviour.
     */
    private fun handleBack() = requireActivity().onBackPressedDispatcher.onBackPressed()

    companion object
}
