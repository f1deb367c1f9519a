/*
 * The app-wide composition locals of a design-cloud app and their providers: the view model and
 * its AppGlobal (AppContextProvider), the scaffold slots, icon font and skeleton host
 * (ProvidesDCCommonCompositionLocals), whether a page is an extra page drawn outside the app's
 * routes, and the context of the page being drawn (PageContextProvider).
 */
package com.quasatra.app.androiduicore.presentation.context

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import com.quasatra.app.androiduicore.presentation.DCAppViewModel
import com.quasatra.app.androiduicore.ui.scaffold.LocalScaffoldUIProvider
import com.quasatra.app.androiduicore.ui.scaffold.ScaffoldUIProvider
import com.quasatra.app.morpheus.machine.infra.page.PageContext
import unnamed.PageUIState

val LocalDCAppViewModel = staticCompositionLocalOf<DCAppViewModel> {
    throw IllegalStateException("LocalDCAppViewModel is not set")
}

val LocalIsExtraPage = compositionLocalOf { false }

val LocalIconFontFamily = compositionLocalOf<IconFontFamily?> { null }

val LocalPageContext = compositionLocalOf<PageContext?> { null }

/** The app's icon font and the glyph of each icon name. */
class IconFontFamily(
    val fontFamily: FontFamily,
    val iconNames: Map<String, String>,
) {
    companion object {
        fun create(fontFamily: FontFamily, iconNames: Map<String, String>) = IconFontFamily(fontFamily, iconNames)
    }
}

/** The SDK needs no setup bound to the Android context in this build, so content is drawn as is. */
@Composable
fun DCInitializer(
    context: Context,
    content: @Composable () -> Unit,
) {
    content()
}

@Composable
fun AppContextProvider(
    dcAppViewModel: DCAppViewModel,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalDCAppViewModel provides dcAppViewModel,
        LocalAppGlobal provides dcAppViewModel.quasaTraApp.appGlobal,
        content = content,
    )
}

/** The skeleton shows until the first page is drawn (or its timeout); content is stacked in a box. */
@Composable
fun ProvidesDCCommonCompositionLocals(
    scaffoldUIProvider: ScaffoldUIProvider,
    family: IconFontFamily?,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalScaffoldUIProvider provides scaffoldUIProvider,
        LocalIconFontFamily provides family,
    ) {
        ProvideSkeletonHost(SkeletonState.Show) {
            Box(modifier = Modifier.fillMaxSize()) {
                content()
            }
        }
    }
}

@Composable
fun PageContextProvider(
    uiState: PageUIState.Success,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(LocalPageContext provides uiState.context, content = content)
}
