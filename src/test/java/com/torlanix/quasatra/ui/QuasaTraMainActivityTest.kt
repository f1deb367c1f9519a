/*
 * Drives QuasaTraMainActivity through one session against a local backend that serves design-cloud
 * pages and short links. The steps run in order, and each acts on the screen the previous step
 * left: the home page with its header and toolbox, a navigate event to the product page, sharing
 * its short link, a deferred event that reloads the page, the wallet slot's intent, and back to
 * home. pageRequests sits first in the backend list and only counts page requests.
 */
package com.torlanix.quasatra.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.garravio.sdk.wallet.CreditCardManageActivity
import com.quasatra.app.androiduicore.presentation.context.NAVIGATE_EVENT
import com.quasatra.app.morpheus.model.EventPayload
import com.torlanix.core.design.cloud.QuasaTraAppProvider
import com.torlanix.core.global.config.ServerSettings
import com.torlanix.floatingtoolbox.view.FloatingToolbox
import com.torlanix.stub.BackendStub
import com.torlanix.stub.DesignCloudBackend
import com.torlanix.stub.ShortLinkBackend
import com.torlanix.stub.StubBackend
import com.torlanix.stub.StubRequest
import com.torlanix.wallet.WalletLauncher
import com.torlanix.welcomepage.WelcomeRun
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuasaTraMainActivityTest {
    /**
     * The rule is empty because ActivityScenario launches the activity; it is used only to wait
     * and to find nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val pages = AtomicInteger()
    private val pageRequests = object : StubBackend {
        // Returns null for every request, leaving the answer to the backends after it. It counts
        // each /dc/page request so that a reload can be seen.
        override fun handle(request: StubRequest) = null.also { if (request.path == "/dc/page") pages.incrementAndGet() }
    }

    /**
     * Polls for up to 10 seconds and idles Compose before each check, so recomposition and
     * main-looper work are done first.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * Searches the view tree depth-first for the first FloatingToolbox and returns null if there
     * is none.
     */
    private fun toolbox(view: View): View? = view as? FloatingToolbox
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { toolbox(group.getChildAt(it)) } }

    /**
     * Counts matching nodes, so an absent text gives false instead of an assertion error.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The design-cloud app from the stand-in, with the shop's home header, top bar, share, deferred reload, wallet and back. */
    @Test fun homeShowsTheShopHeaderOtherPagesTheTopBarThatSharesAShortLinkADeferredEventReloadsTheWalletOpensAndBackGoesBackAPage() =
        BackendStub(listOf(pageRequests, DesignCloudBackend(), ShortLinkBackend())).start().use { stub ->
            ServerSettings.designCloudApiBaseUrl = stub.baseUrl
            ServerSettings.shopApiBaseUrl = stub.baseUrl
            // This URL is only read back from the wallet intent's base URL extra below.
            ServerSettings.walletApiBaseUrl = "http://wallet.test/"
            // commit writes the member id synchronously, so it is stored before the activity
            // starts.
            WelcomeRun.prepare(shopId = 1, loginToken = "token-vip").edit().putString(WalletLauncher.MEMBER_ID, "m-vip").commit()
            lateinit var activity: Activity
            ActivityScenario.launch(QuasaTraMainActivity::class.java).onActivity { activity = it }

            // the home page: the shop's header, no top bar
            waitFor { shows("My wallet") }
            // the toolbox floats above the bottom navigation (56dp + 8dp)
            val toolbox = toolbox(activity.window.decorView)!!
            // The bottom edge of the toolbox in window pixels is its top y plus its height.
            val bottom = IntArray(2).also { toolbox.getLocationInWindow(it) }[1] + toolbox.height
            // The gap below the toolbox must be 64dp in pixels, within 1px; at density 2 that is
            // 128px.
            assertEquals(64 * activity.resources.displayMetrics.density, (activity.window.decorView.height - bottom).toFloat(), 1f)
            assertTrue(!shows("Share"))

            // another page: the top bar with its title; share sends the page's short link
            val app = QuasaTraAppProvider.getInstance().getQuasaTraApp()
            // runBlocking waits for the publish of the navigate event to return before the test
            // goes on.
            runBlocking { app.appGlobal.eventEmitter.publish(app.appGlobal.id, EventPayload(NAVIGATE_EVENT, mapOf("url" to "product"))) }
            waitFor { shows("Share") }
            assertTrue(shows("Product") && !shows("My wallet"))
            compose.onNodeWithText("Share").performClick()
            var chooser: Intent? = null
            // nextStartedActivity removes the intent it returns, so the intent is kept in chooser
            // the first time it is not null.
            waitFor { shadowOf(activity).nextStartedActivity?.also { chooser = it } != null }
            assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
            @Suppress("DEPRECATION")
            val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("Product", send.getStringExtra(Intent.EXTRA_SUBJECT))
            // The shared text is the stub's URL, then "s/", then seven lowercase letters or
            // digits.
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.matches(Regex(Regex.escape(stub.baseUrl) + "s/[0-9a-z]{7}")))

            // a deferred event reloads the page on screen
            val before = pages.get()
            (activity as QuasaTraMainActivity).deferredEventService.post()
            waitFor { pages.get() > before }

            // the wallet slot opens the member's wallet
            compose.onNodeWithText("Wallet").performClick()
            val wallet = shadowOf(activity).nextStartedActivity
            assertEquals(CreditCardManageActivity::class.java.name, wallet.component?.className)
            assertEquals("http://wallet.test/", wallet.getStringExtra(CreditCardManageActivity.EXTRA_BASE_URL))
            assertEquals("token-vip", wallet.getStringExtra(CreditCardManageActivity.EXTRA_ACCESS_TOKEN))
            assertEquals("m-vip", wallet.getStringExtra(CreditCardManageActivity.EXTRA_USER_ID))

            // the top bar's back returns to the home page and leaves the main page open
            compose.onNodeWithContentDescription("Back").performClick()
            waitFor { shows("My wallet") }
            // Back on the top bar goes back a page rather than finishing the activity.
            assertFalse(activity.isFinishing)
        }
}
