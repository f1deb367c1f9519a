/*
 * The view-info parser's child diffing: a list element's children are reused by
 * position and take their new list item, surplus and replaced children are cancelled, and a
 * mapping result's "$list" is the list when the result is an object.
 */
package com.quasatra.app.androiduicore

import com.quasatra.app.androiduicore.presentation.element.viewinfo.ChildStore
import com.quasatra.app.androiduicore.presentation.element.viewinfo.getNextLevelFlow
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.ChildList
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.DynamicListContent
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.MappedViewInfo
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.ViewStateFlow
import com.quasatra.app.androiduicore.presentation.infra.component.ComponentState
import com.quasatra.app.morpheus.model.valueobject.DCLeafNode
import com.quasatra.app.morpheus.model.valueobject.DCNode
import com.quasatra.app.morpheus.model.valueobject.DistinctNode
import com.quasatra.app.morpheus.model.valueobject.DuplicateNode
import com.quasatra.app.morpheus.model.valueobject.ElementModel
import com.quasatra.app.morpheus.quasaTraApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewInfoFlowParserTest {
    /**
     * The app is only built for its appGlobal, which the parser takes as an argument.
     */
    private val appGlobal = quasaTraApp("http://127.0.0.1:9/").appGlobal
    /**
     * SupervisorJob keeps one cancelled child from cancelling the scope that the store and the
     * other children share; tearDown cancels all of it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Sharing one ChildStore across calls is what lets a second getNextLevelFlow reuse children
     * made by the first.
     */
    private val store = ChildStore(scope)

    @After fun tearDown() = scope.cancel()

    /** "row" maps its list item ("$item"); "a" and "b" are leaves without data. */
    private fun state(list: DCNode) = ComponentState(
        content = mapOf("list" to list, "row" to DCLeafNode, "a" to DCLeafNode, "b" to DCLeafNode),
        data = mapOf("row" to ElementModel("text", dataMapping = listOf("\"\$item\""))),
    )

    private val list = state(DuplicateNode("row"))

    /**
     * Parses the list element with result as its mapping result, or with none when it is null, and
     * returns the resulting children.
     */
    private fun children(state: ComponentState, result: String?) = (getNextLevelFlow(
        store, appGlobal, "list", result?.let(::json), DynamicListContent(null, 0), null, state,
    ) as ChildList).childList

    /** The child's mapped data, once it is until when that is given. */
    private fun mapped(child: ViewStateFlow, until: String? = null): JsonElement? = runBlocking {
        withTimeout(5_000) {
            // first waits for a mapped state, or, when until is given, for one whose raw result
            // equals that JSON; withTimeout turns a value that never arrives into a failure after
            // 5 seconds.
            child.flow.first { it is MappedViewInfo && (until == null || it.rawDataMappingResult == json(until)) }
        }.let { (it as MappedViewInfo).rawDataMappingResult }
    }

    private fun json(text: String) = Json.parseToJsonElement(text)

    @Test fun listChildrenAreReusedByPositionAndTheSurplusCancelled() {
        val first = children(list, """["x","y","z"]""")
        assertEquals(listOf(json("\"x\""), json("\"y\""), json("\"z\"")), first.map { mapped(it) })
        // Going from three items to two keeps the first two children by identity and cancels the
        // scope of the third.
        val second = children(list, """["y","z"]""")
        assertSame(first[0], second[0])
        assertSame(first[1], second[1])
        assertFalse(first[2].flowScope.isActive)
        // a reused child maps the item now at its position
        mapped(second[0], until = "\"y\"")
    }

    @Test fun anObjectResultListsItsDollarList() {
        // An object result lists the items of its $list array, while a $list that is not an array,
        // an object without $list, and no result each give no children.
        assertEquals(listOf(json("1"), json("2")), children(list, """{"${'$'}list":[1,2]}""").map { mapped(it) })
        assertEquals(0, children(list, """{"${'$'}list":"no list"}""").size)
        assertEquals(0, children(list, """{"items":[1,2]}""").size)
        assertEquals(0, children(list, null).size)
    }

    @Test fun aDistinctChildOfAnotherIdIsRebuilt() {
        val first = children(state(DistinctNode(listOf("a", "b"))), null)
        val second = children(state(DistinctNode(listOf("b"))), null)
        // b moves from position 1 to position 0, where the old child was a, so neither old child
        // is kept and both scopes are cancelled.
        assertEquals("b", second[0].parser?.elementId)
        assertFalse(first[0].flowScope.isActive)
        assertFalse(first[1].flowScope.isActive)
    }
}
