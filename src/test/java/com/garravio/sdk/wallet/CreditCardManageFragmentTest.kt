/*
 * Robolectric tests that start CreditCardManageActivity with the wallet extras pointing at a
 * per-test BackendStub, then check cards, dialogs, toasts and the fragment stack. launch must run
 * first: vm() and top() read the activity it sets up. Each test drives the screen through Compose
 * semantics, the toolbar views, or the view model's LiveData directly, and then waits with
 * waitFor, which turns the main looper until the async result is there. vm() always looks at the
 * list fragment's view model, while top() is whichever fragment was added last.
 */
package com.garravio.sdk.wallet

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import com.garravio.sdk.wallet.view.SimpleToolBar
import com.torlanix.stub.BackendStub
import com.torlanix.stub.WalletBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The wallet screen's jobs in its host activity against the wallet backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CreditCardManageFragmentTest {
    /**
     * Empty rule, because Robolectric builds the activity itself; the rule only finds and drives
     * Compose content in that activity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own started
     * backend, closed again in stop.
     */
    private val backend = BackendStub(listOf(WalletBackend())).start()
    private lateinit var activity: CreditCardManageActivity

    @After fun stop() = backend.close()

    private fun launch() {
        // The access token and user id passed here are what the backend answers for; EXTRA_CARD_ID
        // is passed as well.
        val intent = Intent(RuntimeEnvironment.getApplication(), CreditCardManageActivity::class.java)
            .putExtra(CreditCardManageActivity.EXTRA_BASE_URL, backend.baseUrl)
            .putExtra(CreditCardManageActivity.EXTRA_ACCESS_TOKEN, "token-u1001")
            .putExtra(CreditCardManageActivity.EXTRA_USER_ID, "u1001")
            .putExtra(CreditCardManageActivity.EXTRA_CARD_ID, "c1")
        activity = Robolectric.buildActivity(CreditCardManageActivity::class.java, intent).setup().get()
        // Loading is only complete once the cards, all three add options and the instalment
        // colours have arrived, since they are fetched separately.
        waitFor { vm().cards.value != null && vm().options.value?.size == 3 && vm().instalmentState.value != null }
    }

    /**
     * This is scoped to the first fragment, the card list, so it is the same view model the list
     * screen uses, even while other fragments are on top.
     */
    private fun vm() = ViewModelProvider(activity.supportFragmentManager.fragments.first())[CreditCardManageViewModel::class.java]

    private fun top() = activity.supportFragmentManager.fragments.last()

    /**
     * Each pass turns the main looper so LiveData posts and callbacks run, and only then checks
     * the condition; after 5 seconds check throws "timed out", and between passes it sleeps 5 ms.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    /**
     * This is the most recent dialog Robolectric saw, so a dialog shown earlier in the same test
     * is not what gets read.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun dialogText() = shadowOf(dialog()).message.toString()

    private fun click(dialogButton: Int) {
        // Idling after the click lets the button's listener and the dismiss finish before the next
        // assertion.
        dialog().getButton(dialogButton).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun back() {
        // Back goes through the dispatcher, so the pushed fragment is popped just as a system back
        // would pop it.
        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Labels such as "Delete" appear on every card, so with a cardId the match is limited to nodes
     * inside that card's tagged node; the scroll brings the node into view before the click.
     */
    private fun tap(label: String, cardId: String? = null) =
        compose.onNode(if (cardId == null) hasText(label) else hasText(label) and hasAnyAncestor(hasTestTag(cardId)))
            .performScrollTo().performClick()

    /**
     * This collects the text of the card's direct children in order, a child with several texts
     * giving each of them.
     */
    private fun cardTexts(cardId: String) = compose.onNodeWithTag(cardId).onChildren().fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /**
     * The ids of every card flagged as default; after a successful change this should hold exactly
     * one id.
     */
    private fun defaults() = vm().cards.value!!.filter { it.isDefault }.map { it.id }

    @Test fun listsOnlyCreditCardsWithTheirNumberChunksStateAndActions() {
        launch()
        assertEquals(
            listOf("Ada Lin", "4123", "****", "****", "5678", "Visa · North Bank", "Default", "Active", "Delete", "Instalments"),
            cardTexts("c1"),
        )
        assertEquals(
            listOf("Cai Moreau", "3566", "****", "****", "0042", "JCB · Lake Credit", "Expired", "Inactive",
                "Set as default", "Delete", "Instalments"),
            cardTexts("c3"),
        )
        // a debit card and a credit card with bank-account details are left out
        assertEquals(listOf("c1", "c2", "c3"), vm().cards.value!!.map { it.id })
        // This card's holder belongs to one of the cards left out, so no node may show that name.
        compose.onNodeWithText("Dee Park").assertDoesNotExist()
        val progress = activity.findViewById<View>(R.id.credit_card_manage_progressbar)
        // The progress bar follows the loading LiveData both ways, which the test shows by setting
        // the value directly through the cast.
        assertEquals(View.GONE, progress.visibility)
        val loading = vm().loading as MutableLiveData<Boolean>
        loading.value = true
        assertEquals(View.VISIBLE, progress.visibility)
        loading.value = false
        assertEquals(View.GONE, progress.visibility)
    }

    @Test fun setDefaultLeavesTheChosenCardTheOnlyDefaultOrShowsTheRefusal() {
        launch()
        tap("Set as default", "c2")
        // The toast only appears after the backend replies, so the test waits for it before
        // checking the defaults.
        waitFor { ShadowToast.getTextOfLatestToast() == "Default card updated" }
        assertEquals(listOf("c2"), defaults())
        compose.onAllNodesWithText("Default").fetchSemanticsNodes().let { assertEquals(1, it.size) }
        // Loading again shows the backend kept the change, not just the local list.
        vm().loadCards()
        waitFor { vm().loading.value == false }
        assertEquals(listOf("c2"), defaults())

        // The third card is expired, so the backend refuses it; the refusal dialog shows and the
        // default stays on c2.
        tap("Set as default", "c3")
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("This card can't be your default card.", dialogText())
        assertEquals(listOf("c2"), defaults())
    }

    @Test fun deleteGoesThroughThePasscodeGrantAndReloadsWithoutTheCard() {
        launch()
        tap("Delete", "c1")
        // Deleting the default card asks a stronger question, and the negative button cancels it
        // without a request.
        assertEquals("This is your default card. Delete it anyway?", dialogText())
        click(AlertDialog.BUTTON_NEGATIVE)
        tap("Delete", "c2")
        assertEquals("Delete this card?", dialogText())
        click(AlertDialog.BUTTON_POSITIVE)
        // The passcode page is told, through its arguments, which action to grant once the
        // passcode is accepted.
        assertEquals("DeleteCreditCard", (top() as PasscodeFragment).requireArguments().getString("passcode.destination"))

        compose.onNode(hasSetTextAction()).performTextInput("111111")
        compose.onNodeWithText("Confirm").performClick()
        // A refused passcode shows an error and leaves the passcode page on top.
        waitFor { compose.onAllNodesWithText("Wrong passcode").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(top() is PasscodeFragment)

        compose.onNode(hasSetTextAction()).performTextReplacement("246810")
        compose.onNodeWithText("Confirm").performClick()
        // An accepted passcode deletes the card, and the list reloads without it before the test
        // checks which fragment is on top.
        waitFor { ShadowToast.getTextOfLatestToast() == "Card deleted" && vm().cards.value!!.none { it.id == "c2" } }
        assertTrue(top() is CreditCardManageFragment)
        compose.onNodeWithText("Ben Ortiz").assertDoesNotExist()
    }

    @Test fun providerOptionsOpenTheCardEntryPage() {
        launch()
        // The keys come in this order; "Default" is the option shown as "Add a credit card".
        assertEquals(listOf("BankLink", "CardVault", "Default"), vm().options.value!!.map { it.key })
        tap("Bank Link")
        waitFor { top() is CardDetailFragment }
        // A provider option adds a provider query to the card entry URL, while the default option
        // below loads the same path with no query.
        assertEquals("${backend.baseUrl}wallet/credit-card?provider=BankLink", shadowOf(top().requireView() as WebView).lastLoadedUrl)
        back()
        tap("Add a credit card")
        waitFor { top() is CardDetailFragment }
        assertEquals("${backend.baseUrl}wallet/credit-card", shadowOf(top().requireView() as WebView).lastLoadedUrl)
        back()
        tap("Card Vault")
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        // An option the app can't handle opens no page and shows this dialog instead.
        assertEquals("This way of adding a card isn't supported.", dialogText())
    }

    @Test fun instalmentActionAndToolbarTextOpenTheInstalmentPage() {
        launch()
        tap("Instalments", "c2")
        ShadowLooper.idleMainLooper()
        var args = top().requireArguments()
        // From a card, the instalment page gets that card's id in param1, and the type
        // OpenInstalment.
        assertEquals("c2" to "OpenInstalment", args.getString("param1") to args.getString("InstalmentType"))
        compose.onNodeWithText("Instalment plans for 5234 **** **** 9012: 3, 6 or 12 months.").assertExists()
        back()
        // Child 2 of the toolbar is its right text; from there the page opens with no card id and
        // an explanation type.
        activity.findViewById<SimpleToolBar>(R.id.credit_card_manage_toolbar).getChildAt(2).performClick()
        ShadowLooper.idleMainLooper()
        args = top().requireArguments()
        assertEquals(null to "InstalmentExplanation", args.getString("param1") to args.getString("InstalmentType"))
        compose.onNodeWithText("Pay a purchase in 3, 6 or 12 monthly instalments.").assertExists()
    }

    @Test fun walletColoursReachTheScreen() {
        launch()
        // The instalment colours the backend sends arrive as parsed colour ints in this order.
        assertEquals(
            CardInstalmentState(Color.parseColor("#0D47A1"), Color.parseColor("#E3F2FD"), Color.parseColor("#E65100")),
            vm().instalmentState.value,
        )
    }

    @Test fun eachErrorTypeShowsItsDialogAndItsButtonActs() {
        launch()
        val vm = vm()
        fun show(type: CardErrorType): String {
            // Setting the error directly shows its dialog without a backend call.
            vm.error.value = CardErrorEvent(type, "E7")
            return dialogText()
        }
        val system = "Something went wrong. Please try again later. (E7)"
        mapOf(
            CardErrorType.SystemTempError to system,
            CardErrorType.SetDefaultFail to "This card can't be your default card.",
            CardErrorType.MethodNotSupport to "This way of adding a card isn't supported.",
        ).forEach { (type, text) ->
            assertEquals(text, show(type))
            click(AlertDialog.BUTTON_POSITIVE)
            // The positive button clears the error, so the next type's dialog is a new one.
            assertNull(vm.error.value)
        }

        var cards = vm.cards.value
        assertEquals("This card is no longer there. Please choose again.", show(CardErrorType.Reselect))
        click(AlertDialog.BUTTON_POSITIVE)
        assertNull(vm.error.value)
        // Reselect reloads the cards; a new list object, compared by reference, shows the reload
        // happened.
        waitFor { vm.cards.value !== cards }

        assertEquals(system, show(CardErrorType.SystemFatalError))
        click(AlertDialog.BUTTON_POSITIVE)
        // A fatal error replaces the list with an error page, and its "Try again" reloads the
        // cards and goes back to the list.
        assertTrue(top() is ErrorPageFragment)
        cards = vm.cards.value
        compose.onNodeWithText("Try again").performClick()
        waitFor { vm.cards.value !== cards }
        assertTrue(top() is CreditCardManageFragment)

        assertEquals(system, show(CardErrorType.SystemError))
        // This case comes last because a SystemError closes the whole activity.
        click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test fun toolbarShowsTitleAndRightTextPublishesItsStyleAndGoesBack() {
        launch()
        val toolbar = activity.findViewById<SimpleToolBar>(R.id.credit_card_manage_toolbar)
        // The toolbar's children are back, title and right text, in that order.
        assertEquals("Credit cards", (toolbar.getChildAt(1) as TextView).text)
        assertEquals("About instalments", (toolbar.getChildAt(2) as TextView).text)
        // The style goes out through the activity-scoped view model, not the fragment's, and this
        // colour becomes the status bar colour.
        val style = ViewModelProvider(activity)[CreditCardViewModel::class.java].toolbarStyle.value
        assertEquals(ToolbarStyle(activity.getColor(R.color.black_100), isLightStatusBar = true), style)
        assertEquals(activity.getColor(R.color.black_100), activity.window.statusBarColor)
        toolbar.getChildAt(0).performClick()
        assertTrue(activity.isFinishing)
    }
}
