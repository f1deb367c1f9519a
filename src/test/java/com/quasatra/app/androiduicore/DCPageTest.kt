/*
 * DCPage against the design-cloud stand-in: page layout (template, mesh, hidden components),
 * failures (retry by Refetch, or only debug info), the debug overlay, page scroll tracking; and
 * the rules of producePageUIState's state mapping and of PageScrollManager's top container.
 */
package com.quasatra.app.androiduicore

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.unit.dp
import com.quasatra.app.androiduicore.presentation.context.AppContextProvider
import com.quasatra.app.androiduicore.presentation.hoc.href.DCAnchorContainer
import com.quasatra.app.androiduicore.presentation.infra.page.DCPage
import com.quasatra.app.androiduicore.presentation.infra.page.PageScrollManager
import com.quasatra.app.androiduicore.presentation.infra.page.producePageUIState
import com.quasatra.app.morpheus.debug.DebuggerStore
import com.quasatra.app.morpheus.error.ErrorInfo
import com.quasatra.app.morpheus.error.ErrorLevel
import com.quasatra.app.morpheus.machine.infra.page.PageMachine
import com.quasatra.app.morpheus.model.EventPayload
import com.quasatra.app.morpheus.model.PageEvent
import com.quasatra.app.morpheus.model.aggregate.Area
import com.quasatra.app.morpheus.model.aggregate.Component
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.PageUIState

@RunWith(RobolectricTestRunner::class)
class DCPageTest {
    /**
     * This is an activity-backed rule rather than a plain compose rule because the overlay test
     * needs rule.activity, its content resolver and its queue of started activities.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Every Failure state is expected to carry this retry payload, and the data-class equality in
     * the state-mapping test compares against it.
     */
    private val refetch = EventPayload(PageEvent.Refetch.type)

    @Test fun failedPagesRetryThenLayOutTheirAreas() {
        // With the page path marked down, every page request answers 503 until the set is cleared,
        // so both pages start in their failure state.
        val gate = Gate().apply { down += "/dc/page" }
        gatedStub(gate).use { stub ->
            val viewModel = dcViewModel(stub)
            rule.setContent {
                Column {
                    for (path in listOf("home", "product")) {
                        // Both single pages share one view model, and weight splits the column so
                        // that both are laid out and on screen at the same time.
                        Box(Modifier.weight(1f)) { QuasaTraSinglePage(viewModel, null, path, path) {} }
                    }
                }
            }
            // Waiting for two Retry nodes shows that each page failed on its own, not that one
            // failure stands for both.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Retry").fetchSemanticsNodes().size == 2 }
            gate.down.clear()
            // the second first: whether or not it is gone by then, [0] stays the first page's
            for (i in listOf(1, 0)) rule.onAllNodesWithText("Retry")[i].performClick()
            rule.waitForText("photo1")
            val bounds = { text: String -> rule.onAllNodesWithText(text).fetchSemanticsNodes().map { it.boundsInRoot } }
            val gallery = bounds("photo1").single()
            // On the product page, Green Tea must sit right of the gallery's right edge and start
            // above its bottom, meaning they share a row; the wait polls until that placement
            // holds.
            rule.waitUntil(10_000) { bounds("Green Tea").any { it.left >= gallery.right && it.top < gallery.bottom } }
            // On the home page, the top of the highest non-empty Green Tea node must be at or
            // below Spring sale's bottom, so the banner area lies above the products; empty bounds
            // are dropped so they cannot pull the minimum down.
            assertTrue(bounds("Green Tea").filterNot { it.isEmpty }.minOf { it.top } >= bounds("Spring sale").single().bottom)
        }
    }

    @Test fun statesMapAndHiddenComponentsAreSkipped() {
        gatedStub(Gate()).use { stub ->
            val viewModel = dcViewModel(stub, debug = true)
            val appMachine = viewModel.quasaTraApp.appMachine
            // The machine is captured inside remember, so the same one is kept across
            // recompositions and its context can be read after the wait.
            lateinit var home: PageMachine
            val states = mutableListOf<PageUIState>()
            var nowhere: PageUIState? = null
            rule.setContent {
                AppContextProvider(viewModel) {
                    DCAnchorContainer {
                        // Each emitted state is appended, so states holds the sequence seen across
                        // recompositions; distinct() later drops the repeats.
                        val state = producePageUIState(remember { appMachine.openPage("home").also { home = it } }).also { states += it }
                        nowhere = producePageUIState(remember { appMachine.openPage("nowhere") })
                        // The first DCPage below gets a hidden banner component and a main area
                        // that lists the unknown id "ghost", and both must render nothing. The
                        // second is a Failure built with false as its last argument, and its
                        // "silent" message must not appear.
                        if (state is PageUIState.Success) {
                            DCPage(
                                state.copy(
                                    component = state.component!! + ("banner" to Component("banner", visible = false)),
                                    area = state.area!! + ("main" to Area(component = listOf("ghost", "products"))),
                                ),
                            )
                            DCPage(PageUIState.Failure("home.page", refetch, ErrorInfo(ErrorLevel.Severe, "silent"), false))
                        }
                    }
                }
            }
            rule.waitForText("Add to cart")
            listOf("Spring sale", "Featured", "silent").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
            assertEquals("torlanix.example", DebuggerStore.debugger?.lastDebugInfo?.domain)

            val page = home.context.config?.pageRaw!!
            // The expected Success is rebuilt from the machine's raw page config, with the style's
            // _self entry as the last argument, so the equality covers every field the mapping
            // fills.
            val success = PageUIState.Success("home", page.area, page.areasTemplate, null, page.component, page.style, "home", home.context, page.style?.get("_self"))
            // Only Processing followed by this one Success may be seen; any further distinct state
            // would mean the mapping emitted an intermediate or changed value.
            assertEquals(listOf(PageUIState.Processing, success), states.distinct())
            // An unknown path maps to a Failure whose id is the path plus ".page", with the
            // Refetch payload and a Severe "No Match" error, and the last parameter left at its
            // default.
            assertEquals(PageUIState.Failure("nowhere.page", refetch, ErrorInfo(ErrorLevel.Severe, "No Match")), nowhere)
            appMachine.stop()
        }
    }

    @Test fun debugOverlaySendsTracesAndCloses() {
        gatedStub(Gate()).use { stub ->
            val viewModel = dcViewModel(stub, debug = true)
            // The overlay is switched on through setDebug, in addition to the debug flag given
            // when the app is built.
            viewModel.setDebug(true)
            rule.setContent { QuasaTraSinglePage(viewModel, null, "parent", "home") {} }
            rule.waitForText("Send Error")
            rule.onNodeWithText("home").assertExists()
            rule.onNodeWithText("Send Error").performClick()
            assertEquals("torlanix.example", DebuggerStore.debugger?.lastDebugInfo?.domain)

            val file = Uri.parse("content://traces/trace_data.txt")
            val out = ByteArrayOutputStream()
            // Registering an output stream for this content URI makes the export write into out
            // instead of a real file.
            shadowOf(rule.activity.contentResolver).registerOutputStream(file, out)
            rule.onNodeWithText("output Trace Data").performClick()
            val activity = shadowOf(rule.activity)
            // The trace button starts an activity for a result. Answering it with RESULT_OK and
            // the registered URI is what lets the app write the trace, which is then polled for
            // "page=home".
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
            rule.waitUntil(10_000) { out.toString().contains("page=home") }

            rule.onNodeWithText("Close").performClick()
            rule.waitForText("Send Error", present = false)
        }
    }

    @Test fun pageScrollIsTrackedAndReset() {
        gatedStub(Gate()).use { stub ->
            val viewModel = dcViewModel(stub, debug = true)
            val manager = viewModel.pageScrollManager
            var shown by mutableStateOf(true)
            rule.setContent {
                // The page sits in a 30dp box, so its content overflows and the page becomes
                // scrollable.
                if (shown) Box(Modifier.height(30.dp)) { QuasaTra(dcAppViewModel = viewModel) }
            }
            rule.waitForText("Add to cart")
            val entry = manager.getTopPageMainEntry()!!

            rule.onNode(hasScrollAction()).performTouchInput { swipeUp() }
            // pageScrollValue is null until a scroll is reported, hence the fallback to 0.
            rule.waitUntil(10_000) { (viewModel.pageScrollValue.value?.value ?: 0) > 0 }
            assertEquals("home", viewModel.pageScrollValue.value?.pageKey)
            val trace = viewModel.quasaTraApp.appGlobal.getTracer()!!.dump()
            // The tracer's dump is passed as the assertion message, so a missing entry prints what
            // actually was traced.
            assertTrue(trace, trace.contains("scroll page=home inProgress=true") && trace.contains("scrollInteraction page=home"))

            // runOnIdle makes the call on the UI thread once pending recompositions are done.
            rule.runOnIdle { manager.scrollToTop("home", animate = false) }
            rule.waitUntil(10_000) { entry.scrollState.value == 0 }
            shown = false
            rule.waitForIdle()
            // Removing the page from composition must unregister its entry, which leaves the
            // manager with no top page.
            assertNull(manager.getTopPageMainEntry())
        }
    }

    @Test fun scrollManagerActsOnTheTopContainer() = runBlocking {
        val manager = PageScrollManager {}
        // Unconfined runs launched work inline, so scroll resets take effect before the next
        // assertion reads the values.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val home = ScrollState(0)
        val detail = ScrollState(0)
        manager.registerPage("home", home, scope)
        // An extra page is registered first in the detail container, yet the top main entry still
        // names detail, so extra pages are not taken as main entries.
        manager.registerPage("banner", ScrollState(0), scope, isExtraPage = true, containerKey = "detail")
        manager.registerPage("detail", detail, scope, containerKey = "detail")
        assertEquals("detail", manager.getTopPageMainEntry()?.pageKey)

        home.scrollTo(30)
        detail.scrollTo(40)
        manager.scrollToTop("home", animate = false)
        manager.scrollToTop("detail", animate = false)
        // scrollToTop on home did nothing while detail's container was on top, so home keeps 30,
        // while detail is reset to 0.
        assertEquals(30 to 0, home.value to detail.value)

        // back from detail: its emptied container goes, and home is the top again
        manager.unregisterPage("banner", containerKey = "detail")
        // Removing the extra page alone would leave the container with its main entry; only after
        // this second removal is the container empty.
        manager.unregisterPage("detail", containerKey = "detail")
        manager.scrollToTop("home", animate = false)
        assertEquals("home" to 0, manager.getTopPageMainEntry()?.pageKey to home.value)
    }
}
