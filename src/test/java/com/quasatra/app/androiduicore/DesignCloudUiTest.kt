/*
 * Elements on the stand-in's example pages, through the page machine's components and DCComponent:
 * the element tree follows the data store, a clicked element publishes its action, placed
 * components are anchors, the scroll box lays out, scrolls and tracks its items.
 */
package com.quasatra.app.androiduicore

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.height
import com.quasatra.app.androiduicore.presentation.hoc.href.DCAnchorContainer
import com.quasatra.app.androiduicore.presentation.hoc.href.DCAnchorState
import com.quasatra.app.androiduicore.presentation.hoc.href.LocalDCAnchorState
import com.quasatra.app.androiduicore.presentation.infra.component.DCComponent
import com.quasatra.app.androiduicore.ui.element.slot.scrollbox.DCScrollDistinctBox
import com.quasatra.app.morpheus.QuasaTraApp
import com.quasatra.app.morpheus.core.eventbus.SubscribeOption
import com.quasatra.app.morpheus.designCloudStub
import com.quasatra.app.morpheus.machine.infra.component.ComponentContext
import com.quasatra.app.morpheus.machine.infra.component.ComponentMachine
import com.quasatra.app.morpheus.machine.infra.page.PageMachine
import com.quasatra.app.morpheus.machine.infra.page.PageState
import com.quasatra.app.morpheus.model.EventPayload
import com.quasatra.app.morpheus.model.valueobject.ScrollBoxElementModel
import com.quasatra.app.morpheus.quasaTraApp
import com.quasatra.app.morpheus.settled
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DesignCloudUiTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Each test instance gets its own server, since JUnit creates one instance per test method,
     * and tearDown closes it.
     */
    private val stub = designCloudStub()
    private lateinit var app: QuasaTraApp
    private lateinit var page: PageMachine

    @After fun tearDown() {
        // page is set only once open has run, so tests that never open a page skip stopping it.
        if (::page.isInitialized) page.stop()
        stub.close()
    }

    /**
     * Blocks until the app has initialised and the page machine has settled in Ready, so tests can
     * read its component machines without waiting.
     */
    private fun open(path: String) = runBlocking {
        app = quasaTraApp(stub.baseUrl).also { it.init() }
        page = app.appMachine.openPage(path)
        assertEquals(PageState.Ready, page.settled())
    }

    /**
     * Component machines are keyed by the page context id, a dot, then the component id; for
     * example, page id p and component banner give p.banner. getValue throws if no such key
     * exists.
     */
    private fun machine(componentId: String) = page.context.componentRefs.getValue("${page.context.id}.$componentId")

    /**
     * Waits for an exact count, not a minimum, so it also waits for nodes to disappear when the
     * expected count drops.
     */
    private fun waitForText(text: String, count: Int = 1) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().size == count }

    /** Components are drawn in an anchor container, as the app's pages are (here 10dp down). */
    private fun show(content: @Composable () -> Unit) =
        compose.setContent { Box(modifier = Modifier.padding(top = 10.dp)) { DCAnchorContainer(content) } }

    @Test fun elementTreeFollowsTheDataStore() {
        open("home")
        show {
            Column {
                DCComponent(machine("banner"))
                DCComponent(machine("products"))
                DCComponent(machine("tabs"))
            }
        }
        // duplicate: one card per product, each a distinct of mapped leaves ("$item")
        waitForText("Add to cart", count = 3)
        compose.onNodeWithText("Rice Crackers").assertExists()
        // the tab section's first child is the nested card component, mapped from "$ds"
        waitForText("Green Tea", count = 2)
        // Clicking the About tab swaps the section's content, so the card's copy of Green Tea goes
        // and only one remains.
        compose.onNodeWithText("About").performClick()
        waitForText("Torlanix, since 1998")
        waitForText("Green Tea", count = 1)
        // carousel: one slide at a time, its next element goes on
        compose.onNodeWithText("Spring sale").assertExists()
        compose.onNodeWithText(">").performClick()
        waitForText("Free delivery over 30")

        val kettle = mapOf("sku" to "D4", "name" to "Kettle", "price" to "20.00")
        // PUSH_ARRAY_DATA appends value to the array at path in the data store, and the rendered
        // list must grow to a fourth card.
        val push = EventPayload("PUSH_ARRAY_DATA", mapOf("path" to "shop.products", "value" to kettle))
        runBlocking { app.appGlobal.eventEmitter.publish("dataStore", push) }
        waitForText("Kettle")
        waitForText("Add to cart", count = 4)
    }

    @Test fun clickedElementPublishesItsMappedAction() {
        open("home")
        val published = mutableListOf<EventPayload>()
        val listener: suspend (EventPayload) -> Unit = { published += it }
        val scope = MainScope()
        // UNDISPATCHED runs the subscription up to its first suspension straight away, so the
        // listener is in place before the click.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            app.appGlobal.eventEmitter.subscribeWithChannel("home", SubscribeOption(events = listOf("ADD_TO_CART")), listener)
        }
        show { DCComponent(machine("products")) }
        waitForText("Add to cart", count = 3)
        // Index 1 is the second card, Rice Crackers, so the payload's item shows which card was
        // clicked.
        compose.onAllNodesWithText("Add to cart")[1].performClick()
        compose.waitUntil(5_000) { published.isNotEmpty() }
        app.appGlobal.eventEmitter.unsubscribeWithChannel("home", listener)
        scope.cancel()
        val item = """{"sku":"B2","name":"Rice Crackers","price":"2.20"}"""
        assertEquals(
            Json.parseToJsonElement("""{"data":{"item":$item},"${'$'}parentId":"home.products"}"""),
            JsonObject(published.single().payload.mapValues { it.value as JsonElement }),
        )
    }

    @Test fun placedComponentsAreAnchors() {
        open("home")
        lateinit var anchorState: DCAnchorState
        show {
            anchorState = LocalDCAnchorState.current
            Column {
                DCComponent(machine("banner"))
                DCComponent(machine("products"))
            }
        }
        waitForText("Add to cart", count = 3)
        // The container offset is the 10dp top padding; at Robolectric's default density of 1,
        // that is 10 pixels.
        assertEquals(10f, anchorState.containerOffset.y)
        val banner = anchorState.anchors.getValue("banner")
        assertEquals(10f, banner.positionInRoot.second)
        // Anchor positions are in root coordinates: products starts where banner ends, at 10 plus
        // banner's height.
        assertEquals(10f + banner.size.height, anchorState.anchors.getValue("products").positionInRoot.second)
    }

    @Test fun scrollBoxDealsScrollsAndTracksItsItems() {
        open("product")
        // the gallery with full-width items dealt into two lines: photo1, photo3 | photo2
        val gallery = machine("gallery").context
        val box = gallery.config.element.getValue("box")
        // The config is copied with itemSize 100 and two items per line, and a new
        // ComponentMachine is built on that copy while the page's own machine keeps the original.
        val raw = gallery.config.copy(
            element = gallery.config.element + ("box" to box.copy(scrollBox = box.scrollBox!!.copy(itemSize = 100, itemPerLine = 2))),
        )
        val machine = ComponentMachine(ComponentContext(gallery.appGlobal, gallery.id, gallery.parent, raw, gallery.componentConfigs))
        show { DCComponent(machine) }
        waitForText("photo1")
        fun left(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.x
        val width = compose.onRoot().getBoundsInRoot().right.value
        assertEquals(0f, left("photo1"))
        compose.onNodeWithText("Next").performClick()
        compose.waitForIdle()
        // One Next moves the content by 0.8 of the width, and photo3 follows 8 pixels after the
        // full-width photo1. With a width of 320, for example, photo1 sits at -256 and photo3 at
        // 72.
        assertEquals(-0.8f * width, left("photo1"), 1f)
        assertEquals(0.2f * width + 8f, left("photo3"), 1f)
        compose.onNodeWithText("Prev").performClick()
        compose.waitForIdle()
        assertEquals(0f, left("photo1"), 1f)

        // the scroll bar's thumb and track (4dp high, x ranges) start together; at the list's end
        // (photo2 is last) the thumb ends where the track ends
        fun bar() = compose.onRoot().fetchSemanticsNode().layoutInfo.descendants().filter { it.height == 4 }
            .map { it.coordinates.positionInRoot().x.let { x -> listOf(x, x + it.width) } }.sortedBy { it[1] - it[0] }
        // bar() keeps layout nodes exactly 4 pixels high and sorts their x ranges by width, so the
        // narrower thumb comes first; the destructuring expects at least two such nodes and uses
        // the first two.
        val (thumb, track) = bar()
        assertEquals(track[0], thumb[0], 1f)
        assertTrue(thumb[1] < track[1])
        // Three more Next clicks reach the end of the list, where photo2 lies flush left.
        repeat(3) { compose.onNodeWithText("Next").performClick() }
        compose.waitForIdle()
        assertEquals(0f, left("photo2"), 1f)
        val (endThumb, endTrack) = bar()
        assertEquals(endTrack[1], endThumb[1], 1f)
        assertTrue(endThumb[0] > endTrack[0])
    }

    @Test fun scrollBoxGroupsShareOneRowAsHighAsTheTallest() {
        // heights 30, 50, 20 in two groups: [30, 20] and [50]
        compose.setContent {
            // With itemSize 30 and two items per line, the three children fall into two groups;
            // the row must take the tallest child's height, 50, not the item size.
            DCScrollDistinctBox(ScrollBoxElementModel(itemSize = 30, itemPerLine = 2), rememberLazyListState(), {}, {},
                listOf(30, 50, 20).map { { Box(Modifier.height(it.dp)) } })
        }
        // the measured heights come through a callback held back by some real time
        repeat(10) { Thread.sleep(50); compose.waitForIdle() }
        assertEquals(50.dp, compose.onNode(hasScrollAction()).getBoundsInRoot().height)
    }

    /** Layout nodes aren't public API; their children are read by the member's compiled name. */
    private fun LayoutInfo.descendants(): List<LayoutInfo> =
        (javaClass.getMethod("getChildren\$ui").invoke(this) as List<*>).filterIsInstance<LayoutInfo>()
            .flatMap { listOf(it) + it.descendants() }
}
