/*
 * What a page shows, as producePageUIState makes it from the page machine's state and DCPage
 * draws it: Processing while loading, Failure with the event that fetches the page again (shown
 * with a retry, or only reported when isShowError is false), or Success with the page's layout,
 * components and styles. Success keeps this component order: DCPage destructures it by position.
 */
package unnamed

import com.quasatra.app.morpheus.error.ErrorInfo
import com.quasatra.app.morpheus.machine.infra.page.PageContext
import com.quasatra.app.morpheus.model.EventPayload
import com.quasatra.app.morpheus.model.aggregate.Area
import com.quasatra.app.morpheus.model.aggregate.Component
import com.quasatra.app.morpheus.model.aggregate.MeshArea
import com.quasatra.app.morpheus.model.valueobject.Style

sealed class PageUIState {
    data object Processing : PageUIState()

    data class Failure(
        val targetChannel: String,
        val eventPayload: EventPayload,
        val errorInfo: ErrorInfo,
        val isShowError: Boolean = true,
    ) : PageUIState()

    data class Success(
        val id: String,
        val area: Map<String, Area>?,
        val areasTemplate: List<List<String>>?,
        val meshArea: MeshArea?,
        val component: Map<String, Component>?,
        val style: Map<String, Style>?,
        val channelName: String?,
        val context: PageContext?,
        val selfStyle: Style?,
    ) : PageUIState()
}
