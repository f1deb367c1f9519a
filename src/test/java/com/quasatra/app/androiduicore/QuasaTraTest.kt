/*
 * QuasaTra against the design-cloud stand-in: the full app (skeleton while it initialises,
 * error with Retry that recovers, scaffold slot with an extra page, home route, navigation events
 * to a route or to onNavigate) and single pages (by path, reload flag, stop on leaving).
 */
package com.quasatra.app.androiduicore

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.quasatra.app.androiduicore.presentation.context.NAVIGATE_EVENT
import com.quasatra.app.androiduicore.presentation.context.SKELETON_TAG
import com.quasatra.app.androiduicore.presentation.navigation.NavigationInfo
import com.quasatra.app.androiduicore.ui.scaffold.ScaffoldUIProvider
import com.quasatra.app.morpheus.model.EventPayload
import com.quasatra.app.morpheus.model.PageEvent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuasaTraTest {
    @get:Rule val rule = createComposeRule()

    @Test fun appInitialisesRetriesAndNavigates() {
        // With the app path down, initialisation fails and shows Retry until the set is cleared.
        val gate = Gate().apply { down += "/dc/app" }
        gatedStub(gate).use { stub ->
            val viewModel = dcViewModel(stub)
            val links = mutableListOf<NavigationInfo>()
            rule.setContent {
                // The top bar slot holds an extra page for product, so photo1 appears alongside
                // the home route.
                QuasaTra(
                    dcAppViewModel = viewModel,
                    provider = ScaffoldUIProvider(topBarContent = { QuasaTraExtraPage(viewModel, "product") {} }),
                    onNavigate = { links += it },
                )
            }
            rule.onNodeWithTag(SKELETON_TAG).assertExists()
            rule.waitForText("Retry")
            gate.down.clear()
            rule.onNodeWithText("Retry").performClick()
            rule.waitForText("Add to cart")
            rule.waitForText("photo1")
            rule.onNodeWithTag(SKELETON_TAG).assertDoesNotExist()
            assertEquals("Home", viewModel.currentScreenData.value?.title)

            val appGlobal = viewModel.quasaTraApp.appGlobal
            val away = "https://elsewhere.example/sale"
            // A bare path is opened as a route and replaces home, while the absolute URL goes to
            // onNavigate, so links must hold only that one entry.
            for (url in listOf("product", away)) {
                runBlocking { appGlobal.eventEmitter.publish(appGlobal.id, EventPayload(NAVIGATE_EVENT, mapOf("url" to url))) }
            }
            rule.waitForText("Add to cart", present = false)
            assertEquals("Product", viewModel.currentScreenData.value?.title)
            assertEquals(listOf(NavigationInfo(away)), links)
        }
    }

    @Test fun singlePageByPathReloadsOnceAndStops() {
        val gate = Gate()
        gatedStub(gate).use { stub ->
            val viewModel = dcViewModel(stub)
            var shown by mutableStateOf(true)
            rule.setContent {
                if (shown) {
                    QuasaTraSinglePage(viewModel, null, "parent", "home") {}
                    QuasaTraSinglePage(viewModel, null, "parent", "nowhere") {}
                }
            }
            rule.waitForText("Add to cart")
            // Each path is fetched exactly once even though two single pages are shown, so
            // "nowhere" adds no page request of its own.
            assertEquals(mapOf("/dc/app" to 1, "/dc/route" to 1, "/dc/page" to 1), gate.hits)

            rule.runOnIdle { viewModel.getSinglePageReload("home").value = true }
            // Setting the reload flag causes one more page fetch, after which the flag is reset to
            // false.
            rule.waitUntil(10_000) { gate.hits["/dc/page"] == 2 && viewModel.getSinglePageReload("home").value == false }
            rule.waitForText("Add to cart")

            shown = false
            rule.waitForIdle()
            // Once the pages have left composition, a Refetch to home.page must not start a fetch;
            // the sleep gives any stray request 300 ms to show up in the counts.
            runBlocking { viewModel.quasaTraApp.appGlobal.eventEmitter.publish("home.page", EventPayload(PageEvent.Refetch.type)) }
            Thread.sleep(300)
            assertEquals(mapOf("/dc/app" to 1, "/dc/route" to 2, "/dc/page" to 2), gate.hits)
        }
    }
}
