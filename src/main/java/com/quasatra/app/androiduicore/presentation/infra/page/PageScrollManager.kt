/*
 * Tracks scrollable pages grouped by container key and treats the most recently added container as
 * the top page. Pages register their ScrollState and scope. scrollToTop and getTopPageMainEntry
 * then act only on that top container, while updateScrollValue sends a reading to one entry's
 * listener.
 */
package com.quasatra.app.androiduicore.presentation.infra.page

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PageScrollManager(
    val currentPageScrollCallback: (pageScrollValue: PageScrollValue) -> Unit
) {

    /**
     * Insertion order decides the top. Assigning to an existing container key keeps its place, and
     * a container leaves the map when its last page is removed.
     */
    private val pagesMap = LinkedHashMap<String, Map<String, PageScrollEntry>>()

    val topPageEntries: Map<String, PageScrollEntry>
        get() = pagesMap.entries.lastOrNull()?.value ?: emptyMap()


    fun registerPage(
        pageKey: String,
        scrollState: ScrollState,
        scope: CoroutineScope,
        isExtraPage: Boolean = false,
        containerKey: String = pageKey,
        onScrollValueChanged: ((PageScrollValue) -> Unit)? = null
    ) {
        val entry = PageScrollEntry(pageKey, scrollState, scope, isExtraPage, onScrollValueChanged)
        // Example: registerPage("detail", s, scope) gives {"detail": entry}, and a later
        // registration with containerKey "detail" adds a second page to that container.
        // Registering the same pageKey again replaces its entry in place.
        pagesMap[containerKey] = (pagesMap[containerKey] ?: emptyMap()) + (pageKey to entry)
    }

    fun unregisterPage(pageKey: String, containerKey: String = pageKey) {
        pagesMap[containerKey]?.let {
            if (it.keys == setOf(pageKey)) pagesMap.remove(containerKey) else pagesMap[containerKey] = it - pageKey
        }
    }

    fun getTopPageMainEntry(): PageScrollEntry? {
        // Returns the first non-extra page registered in the top container, or null if there is
        // none.
        return topPageEntries.values.firstOrNull { !it.isExtraPage }
    }


    fun scrollToTop(pageKey: String, animate: Boolean = true) {
        val page = topPageEntries[pageKey] ?: return  // ✅ 只對 current page 有效

        // Both scroll calls suspend, so they run in the page's own scope. Without animation,
        // scrollTo jumps straight to 0.
        page.scope.launch {
            if (animate) {
                page.scrollState.animateScrollTo(0)
            } else {
                page.scrollState.scrollTo(0)
            }
        }
    }


    fun updateScrollValue(containerKey: String, pageKey: String, scrollState: ScrollState) {
        // Uses the scrollState passed in, not the stored one. Nothing happens if the container,
        // the page or the listener is missing.
        pagesMap[containerKey]?.get(pageKey)
            ?.onScrollValueChanged?.invoke(PageScrollValue(pageKey, scrollState.value))

    }

}
