/*
 * Renders a page from its PageUIState. On success the content is wrapped in the page context and
 * page wrapper, then laid out one of two ways: a mesh container when a MeshArea is present, or an
 * area template grid built by calcAreasInfo. Each area's component ids are resolved against the
 * components map and filtered by visibility. They are then matched to ComponentMachine entries
 * keyed "pageId.componentId", which DCComponent draws. DetectScrollState keeps the page's scroll
 * state registered with the PageScrollManager while it is composed, and the preload path runs the
 * same content inside a render tracker tied to the skeleton host.
 */
package com.quasatra.app.androiduicore.presentation.infra.page

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import co.touchlab.kermit.Logger
import com.quasatra.app.androiduicore.misc.flow.delayEach
import com.quasatra.app.androiduicore.presentation.context.ComponentIndexProvider
import com.quasatra.app.androiduicore.presentation.context.ElementRenderTrackerProvider
import com.quasatra.app.androiduicore.presentation.context.LocalAppGlobal
import com.quasatra.app.androiduicore.presentation.context.LocalDCAppViewModel
import com.quasatra.app.androiduicore.presentation.context.LocalIsExtraPage
import com.quasatra.app.androiduicore.presentation.context.LocalSkeletonHost
import com.quasatra.app.androiduicore.presentation.context.PageContextProvider
import com.quasatra.app.androiduicore.presentation.context.wrapper.PageWrapper
import com.quasatra.app.androiduicore.presentation.hoc.href.LocalPageContainerKey
import com.quasatra.app.androiduicore.presentation.hoc.href.LocalScrollStateContext
import com.quasatra.app.androiduicore.presentation.infra.component.AreasTemplate
import com.quasatra.app.androiduicore.presentation.infra.component.DCComponent
import com.quasatra.app.androiduicore.presentation.style.DCStyleContainer
import com.quasatra.app.androiduicore.ui.element.xleaf.mesh.MeshContainer
import com.quasatra.app.androiduicore.ui.error.ErrorHandler
import com.quasatra.app.morpheus.logger.DCLogger
import com.quasatra.app.morpheus.logger.LogLevel
import com.quasatra.app.morpheus.machine.infra.component.ComponentMachine
import com.quasatra.app.morpheus.model.aggregate.Area
import com.quasatra.app.morpheus.model.aggregate.Component
import com.quasatra.app.morpheus.model.aggregate.MeshArea
import com.quasatra.app.morpheus.model.valueobject.Style
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import unnamed.PageUIState

/**
 * Upper bound on the knownTotal given to the render tracker: with 12 components the tracker is
 * told 5, and with 3 components it is told 3.
 */
private const val maxComponentTraceCount = 5

// DCLoggerの閾値を満たす場合のみ、レベルに応じてKermitへ出力する
private inline fun logPage(level: LogLevel, message: () -> String) {
    // Levels are compared by their value, and the message lambda is only evaluated when the level
    // passes the threshold, so filtered-out messages cost no string building.
    if (DCLogger._logLevelThreshold.value <= level.value) {
        val text = message()
        when (level) {
            LogLevel.Verbose -> Logger.v { text }
            LogLevel.Debug -> Logger.d { text }
            LogLevel.Info -> Logger.i { text }
            LogLevel.Warn -> Logger.w { text }
            LogLevel.Error -> Logger.e { text }
            else -> {}
        }
    }
}

/**
 * Draws one mesh cell as a column of the visible components listed in areas, in list order. An id
 * missing from components or from componentMachines is skipped without any output.
 */
@Composable
private fun AreaComponent(
    pageId: String,
    areas: List<String>,
    style: Style?,
    components: Map<String, Component>,
    componentMachines: Map<String, ComponentMachine>,
    scrollable: Boolean,
) {
    // DCPageContent always passes true, so every mesh cell scrolls on its own, with a scroll state
    // remembered separately per cell.
    val scrollModifier = if (scrollable) {
        Modifier.verticalScroll(rememberScrollState())
    } else {
        Modifier
    }
    DCStyleContainer(
        style = style,
        content = {
            Column(
                modifier = scrollModifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = {
                    areas.forEach { areaId ->
                        val component = components[areaId]
                        component?.run {
                            if (this.visible) {
                                // For example, pageId "p1" and component id "btn" give "p1.btn",
                                // the same key format that getTargetComponentRefs uses.
                                val compId = "$pageId.${this.id}"
                                componentMachines[compId]?.run {
                                    // Keying by compId ties composition state to the component's
                                    // identity, so hiding or reordering siblings does not move
                                    // state onto a different component.
                                    key(compId) {
                                        DCComponent(this)
                                    }
                                }
                            }
                        }
                    }
                },
            )
        },
    )
}

@Composable
fun DCPage(
    uiState: PageUIState,
    preloadEnabled: Boolean = false,
) {
    // Logs the whole uiState at Verbose, so it is only stringified when the Verbose threshold is
    // met.
    logPage(LogLevel.Verbose) { "[UICORE] DCPage uiState = $uiState" }
    when (uiState) {
        is PageUIState.Success -> {
            // Positional destructuring, so the names here depend on the component order of
            // PageUIState.Success; the seventh component is ignored.
            val (pageId, areas, areaTemplate, mesh, components, styles, _, pageContext, style) = uiState
            PageContextProvider(uiState) {
                PageWrapper {
                    Box(contentAlignment = Alignment.Center) {
                        if (preloadEnabled) {
                            // Null areas, template, components, styles or componentRefs become
                            // empty collections, so a partially filled Success state renders
                            // nothing for those parts instead of failing.
                            PageContentWithSkeleton(
                                pageId = pageId,
                                areas = areas ?: emptyMap(),
                                areaTemplate = areaTemplate ?: emptyList(),
                                area = mesh,
                                components = components ?: emptyMap(),
                                componentRefs = pageContext?.componentRefs ?: emptyMap(),
                                styles = styles ?: emptyMap(),
                                style = style,
                            )
                        } else {
                            DCPageContent(
                                pageId = pageId,
                                areas = areas ?: emptyMap(),
                                areaTemplate = areaTemplate ?: emptyList(),
                                area = mesh,
                                components = components ?: emptyMap(),
                                componentRefs = pageContext?.componentRefs ?: emptyMap(),
                                styles = styles ?: emptyMap(),
                                style = style,
                            )
                        }
                        // ########## Debug画面 ##########
                        val appViewModel = LocalDCAppViewModel.current
                        // The LiveData value is null before its first emission, so the debug
                        // overlay only appears on an explicit true.
                        val showDebugInfo by appViewModel.isDebug.observeAsState()
                        val coroutineScope = rememberCoroutineScope()
                        if (showDebugInfo == true) {
                            val appGlobal = LocalAppGlobal.current
                            val localContext = LocalContext.current
                            // Opens the system create-document picker for a plain text file. A
                            // cancelled picker gives a null uri and nothing is written; otherwise
                            // createFileLauncher runs in this composition's coroutine scope with
                            // the chosen uri and appGlobal.
                            val launcher =
                                rememberLauncherForActivityResult(contract = ActivityResultContracts.CreateDocument("text/plain")) { uri: Uri? ->
                                    uri?.let {
                                        coroutineScope.launch { createFileLauncher(localContext, it, appGlobal) }
                                    }
                                }
                            // Drawn after the page content inside the same centered Box, so the
                            // overlay sits on top of the page.
                            Column(
                                modifier = Modifier,
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // Selectable so the page id can be copied from the overlay.
                                SelectionContainer {
                                    Text(text = pageId, color = Color.Blue, maxLines = 1)
                                }
                                Text(
                                    text = "Send Error",
                                    modifier = Modifier
                                        .padding(top = 12.dp)
                                        .background(color = Color.LightGray, shape = RoundedCornerShape(4.dp))
                                        .clickable {
                                            appGlobal.extractDebugInfo()
                                        }
                                        .padding(12.dp),
                                )
                                Text(
                                    text = "output Trace Data",
                                    modifier = Modifier
                                        .padding(top = 12.dp)
                                        .background(color = Color.LightGray, shape = RoundedCornerShape(4.dp))
                                        .clickable {
                                            // Only a suggested file name; the picker lets the user
                                            // change it before the result callback runs.
                                            launcher.launch("trace_data.txt")
                                        }
                                        .padding(12.dp),
                                )
                                Text(
                                    text = "Close",
                                    modifier = Modifier
                                        .padding(top = 12.dp)
                                        .background(color = Color.LightGray, shape = RoundedCornerShape(4.dp))
                                        .clickable {
                                            // Turning isDebug off makes showDebugInfo false, and
                                            // the overlay drops out on the next composition.
                                            appViewModel.setDebug(false)
                                        }
                                        .padding(12.dp),
                                )
                            }
                        }
                    }
                }
            }
        }

        is PageUIState.Failure -> {
            // The scope is remembered here so the retry click and the silent reporting path can
            // both launch work that outlives a single click.
            val coroutineScope = rememberCoroutineScope()
            val appGlobal = LocalAppGlobal.current
            // isShowError chooses between a visible error screen, whose retry reports through
            // reportPageError, and a silent path that only sends debug info.
            if (uiState.isShowError) {
                ErrorHandler(
                    errorInfo = uiState.errorInfo,
                    retry = {
                        coroutineScope.launch {
                            reportPageError(appGlobal, uiState)
                        }
                    },
                    modifier = Modifier.background(Color.White),
                )
            } else {
                // LaunchedEffect(Unit) runs once when this branch enters composition, so
                // recompositions of the same Failure do not send the debug info again.
                LaunchedEffect(Unit) {
                    coroutineScope.launch {
                        sendDebugInfo(appGlobal, uiState)
                    }
                }
                logPage(LogLevel.Verbose) { "[UICORE] DCPage is Failure but should not show" }
            }
        }

        // Processing draws nothing, so the page area stays empty until a later state arrives.
        PageUIState.Processing -> {
            logPage(LogLevel.Verbose) { "[UICORE] DCPage is isProcessing" }
        }

        else -> {
            logPage(LogLevel.Verbose) { "[UICORE] DCPage is $uiState" }
        }
    }
}

/**
 * Picks the layout: a MeshContainer of per-area cells when area is non-null, otherwise an
 * AreasTemplate grid driven by areaTemplate inside the page style.
 */
@Composable
@Suppress("LongParameterList")
private fun DCPageContent(
    pageId: String,
    /** 配置情報 id:Entity*/
    areas: Map<String, Area>,
    /** 配置のテンプレート */
    areaTemplate: List<List<String>>,
    /** xleaf, sleaf構成時の構造モデル */
    area: MeshArea?,
    /** コンポーネント情報 id:Entity*/
    components: Map<String, Component>,
    /** コンポーネント情報 id:UI ref*/
    componentRefs: Map<String, ComponentMachine>,
    /** styleのid:Style */
    styles: Map<String, Style> = emptyMap(),
    /** Pageに設定するstyle */
    style: Style?,
) {
    // Runs for both layouts; it returns at once when the view model has no page scroll manager.
    DetectScrollState(pageId, LocalDCAppViewModel.current.pageScrollManager)

    if (area != null) {
        // One cell lambda is built per id in area.order. Ids absent from areas add no cell, so the
        // list can be shorter than the order.
        val areaComponentList = mutableListOf<@Composable () -> Unit>()
        area.order.forEach { areaId ->
            areas[areaId]?.run {
                // The area's style id is looked up in styles; an unknown or missing id gives a
                // null style for that cell.
                val areaStyle = styles[this@run.style]
                areaComponentList.add {
                    AreaComponent(
                        pageId,
                        this@run.component ?: emptyList(),
                        areaStyle,
                        components,
                        componentRefs,
                        true,
                    )
                }
            }
        }
        // Missing column or row divisions are passed on as 0.
        MeshContainer(
            gutter = 0f,
            colDivision = area.col?.division ?: 0,
            rowDivision = area.row?.division ?: 0,
            content = areaComponentList,
        )
    } else {
        // The result is remembered on its inputs, so the content map is only rebuilt when one of
        // them changes.
        val areasInfo = calcAreasInfo(pageId, areas, areaTemplate, components, componentRefs)
        // The template grid scrolls with the shared state from LocalScrollStateContext, the same
        // state DetectScrollState reads. This lets page-level scrolling be tracked on this path.
        val scrollState = LocalScrollStateContext.current
        DCStyleContainer(
            style = style,
            content = {
                AreasTemplate(
                    columns = areasInfo.columns,
                    rows = areasInfo.rows,
                    rowSpan = 0,
                    colSpan = 0,
                    modifier = Modifier.verticalScroll(scrollState),
                    template = areaTemplate,
                    areasContentMap = areasInfo.areasContentMap,
                )
            },
        )
    }
}

/**
 * Registers the page's shared scroll state with the PageScrollManager for as long as pageId stays
 * composed. It then forwards position changes to the manager and, when a tracer exists, scroll
 * interactions and scrolling start and stop to the tracer. With no manager it returns before
 * setting up any effect.
 */
@Composable
fun DetectScrollState(
    pageId: String,
    pageScrollManager: PageScrollManager?,
) {
    if (pageScrollManager == null) return

    val coroutineScope = rememberCoroutineScope()
    val scrollState = LocalScrollStateContext.current
    val tracer = LocalAppGlobal.current.getTracer()

    // 現在のanchorContainerKeyを取得（外部ページ判定もProvider経由で取得）
    val isExtraPage = LocalIsExtraPage.current
    // Falls back to the page's own id when no enclosing container key is provided.
    val anchorContainerKey = LocalPageContainerKey.current ?: pageId

    // ページを登録し、ライフサイクルを管理
    DisposableEffect(pageId) {
        // Re-runs whenever pageId changes, and the handle returned below unregisters with the same
        // page id and container key. The callback reads currentPageScrollCallback each time it is
        // called, so a callback replaced later is still the one invoked.
        pageScrollManager.registerPage(
            pageId,
            scrollState,
            coroutineScope,
            isExtraPage,
            anchorContainerKey,
        ) { scrollValue ->
            pageScrollManager.currentPageScrollCallback.invoke(scrollValue)
        }

        PageRegistrationHandle(pageScrollManager, pageId, anchorContainerKey)
    }

    // Each scroll position emitted by snapshotFlow passes through delayEach(200L). The collector
    // ignores the number and hands the whole scrollState to the manager.
    LaunchedEffect(scrollState) {
        snapshotFlow { scrollState.value }
            .delayEach(200L)
            .collect(ScrollValueCollector(pageScrollManager, anchorContainerKey, pageId, scrollState))
    }

    // Both tracer effects are only set up when a tracer exists, and both restart if the scroll
    // state object changes.
    if (tracer != null) {
        LaunchedEffect(scrollState) {
            val interactions = scrollState.interactionSource.interactions
            interactions.collect(TracerInteractionCollector(tracer, pageId))
        }
        // distinctUntilChanged keeps repeated reads of the same flag from reaching the tracer, so
        // each start and each stop of scrolling is reported once.
        LaunchedEffect(scrollState) {
            snapshotFlow { scrollState.isScrollInProgress }
                .distinctUntilChanged()
                .collect(TracerScrollCollector(tracer, pageId))
        }
    }
}

/**
 * Runs the normal page content inside an ElementRenderTrackerProvider that expects a capped number
 * of elements. Its skeleton-show callback dismisses the current skeleton host.
 */
@Composable
@Suppress("LongParameterList")
private fun PageContentWithSkeleton(
    pageId: String,
    /** 配置情報 id:Entity*/
    areas: Map<String, Area>,
    /** 配置のテンプレート */
    areaTemplate: List<List<String>>,
    /** xleaf, sleaf構成時の構造モデル */
    area: MeshArea?,
    /** コンポーネント情報 id:Entity*/
    components: Map<String, Component>,
    /** コンポーネント情報 id:UI ref*/
    componentRefs: Map<String, ComponentMachine>,
    /** styleのid:Style */
    styles: Map<String, Style> = emptyMap(),
    /** Pageに設定するstyle */
    style: Style?,
) {
    // Recomputed only when the components map changes.
    val componentSize = remember(components) { components.size.coerceAtMost(maxComponentTraceCount) }

    val skeletonHost = LocalSkeletonHost.current
    ElementRenderTrackerProvider(
        knownTotal = componentSize,
        onSkeletonShow = { skeletonHost.dismiss() },
    ) {
        DCPageContent(
            pageId = pageId,
            areas = areas,
            areaTemplate = areaTemplate,
            area = area,
            components = components,
            componentRefs = componentRefs,
            styles = styles,
            style = style,
        )
    }
}

/**
 * Builds the grid size and one content lambda per area id. For template [["a","b"],["c","c"]] this
 * gives rows 2 and columns 2, and map entries for whichever of a, b and c exist in area.
 */
@Composable
fun calcAreasInfo(
    id: String,
    area: Map<String, Area>,
    areaTemplate: List<List<String>>,
    component: Map<String, Component>,
    componentRefs: Map<String, ComponentMachine>,
): AreasInfo {
    return remember(id, area, areaTemplate, component, componentRefs) {
        // index counts the components of the areas in template order, the order AreasTemplate draws
        // them in, so ComponentIndexProvider numbers run across all areas and stay the same when an
        // area recomposes.
        var index = 0
        val rows = areaTemplate.size
        val areasContentMap = mutableMapOf<String, @Composable () -> Unit>()
        // Overwritten for each template row, so the last row's size wins. An empty template leaves
        // columns at 1 and rows at 0.
        var columns = 1
        areaTemplate.forEach { columnList ->
            columns = columnList.size
            // Area ids not found in area get no map entry.
            columnList.forEach colListAreaId@{ areaId ->
                val targetArea = area[areaId]?.takeIf { areaId !in areasContentMap } ?: return@colListAreaId

                // component は順序を配列で持っている
                // すべてのcomponentが存在しない場合を考慮

                val targetAreaComponent = targetArea.component
                // Null when the area lists no components, in which case the lambda draws nothing.
                val targetComponent = getTargetComponentRefs(id, targetAreaComponent, component, componentRefs)
                val firstIndex = index
                index += targetComponent?.size ?: 0

                val areaContent: @Composable () -> Unit = {
                    targetComponent?.forEachIndexed { offset, componentMachine ->
                        ComponentIndexProvider(firstIndex + offset) {
                            DCComponent(componentMachine)
                        }
                    }
                }
                // An id repeated in the template, like "c" above, keeps the entry of its first
                // place, so the map holds one entry per id.
                areasContentMap[areaId] = areaContent
            }
        }

        AreasInfo(
            columns = columns,
            rows = rows,
            areasContentMap = areasContentMap,
        )
    }
}

/**
 * Returns null when the area has no component list. Otherwise it keeps the list order and drops
 * ids that are unknown, invisible, or have no machine under "pageId.id". For example, ["x","y"]
 * with y invisible gives only the machine for "p1.x", if one exists.
 */
private fun getTargetComponentRefs(
    pageId: String,
    targetAreaComponent: List<String>?,
    component: Map<String, Component>,
    componentRefs: Map<String, ComponentMachine>,
): List<ComponentMachine>? =
    targetAreaComponent?.mapNotNull cl@{ componentIdOrName ->
        val targetComponent = component[componentIdOrName] ?: return@cl null
        val visible = targetComponent.visible

        if (visible) {
            val compId = "$pageId.${targetComponent.id}"
            componentRefs[compId]
        } else {
            null // コンポーネントのvisibleがfalseだと除外
        }
    }
