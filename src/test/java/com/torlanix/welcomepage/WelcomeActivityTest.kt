/*
 * Runs WelcomeActivity under Robolectric against a local welcome and design-cloud backend for
 * three shops. Shop 1 starts QuasaTraMainActivity and finishes; shop 2 shows its maintenance
 * message in a dialog and stays; shop 3 shows an HTTP 404 toast and stays. launch polls until the
 * given condition holds.
 */
package com.torlanix.welcomepage

import android.content.Intent
import com.torlanix.core.global.config.ServerSettings
import com.torlanix.quasatra.ui.QuasaTraMainActivity
import com.torlanix.stub.BackendStub
import com.torlanix.stub.DesignCloudBackend
import com.torlanix.stub.WelcomeBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The welcome page through the launcher: the welcome page loads the shop's data, then opens the main page or tells why not. */
@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    /**
     * The stub is closed once the condition holds and the activity is returned, so the checks
     * after launch only read state the activity already has.
     */
    private fun launch(shopId: Int, until: (WelcomeActivity) -> Boolean): WelcomeActivity =
        BackendStub(listOf(WelcomeBackend(), DesignCloudBackend())).start().use { stub ->
            ServerSettings.shopApiBaseUrl = stub.baseUrl
            ServerSettings.designCloudApiBaseUrl = stub.baseUrl
            // Resets the config and stores the login token before the activity is built.
            WelcomeRun.prepare(shopId, loginToken = "token-vip")
            val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
            // Idles the main looper every 5 ms for up to 10 seconds; a timeout fails the test with
            // "timed out".
            val end = System.currentTimeMillis() + 10_000
            while (!until(activity)) {
                check(System.currentTimeMillis() < end) { "timed out" }
                ShadowLooper.idleMainLooper()
                Thread.sleep(5)
            }
            activity
        }

    @Test fun onlineShopOpensTheMainPageInFrontAndOutOfRecentsThenFinishes() {
        val activity = launch(shopId = 1) { it.isFinishing }

        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(QuasaTraMainActivity::class.java.name, next.component?.className)
        // The flags must be exactly these two, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, next.flags)
    }

    @Test fun offlineShopOrFailedLoadShowsWhyAndStays() {
        val offline = launch(shopId = 2) { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("The shop is closed for maintenance until 10:00.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertFalse(offline.isFinishing)
        // No activity was started.
        assertNull(shadowOf(offline).nextStartedActivity)

        // an unknown shop: its status can't be had, so the load breaks
        val failed = launch(shopId = 3) { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("HTTP 404"))
        assertFalse(failed.isFinishing)
        assertNull(shadowOf(failed).nextStartedActivity)
    }
}
