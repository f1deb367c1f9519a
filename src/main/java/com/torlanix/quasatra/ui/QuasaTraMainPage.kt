/*
 * Opens and renders the design-cloud main screen. openQuasaTraMainPage routes to it with
 * activity flags, and QuasaTraMainPage wires a view model, wallet launcher and floating toolbox
 * into a scaffold that it hands to QuasaTra. The top bar is chosen per screen: native home
 * content when the current route path equals the home page path, otherwise a top app bar whose
 * share and reset actions call the helpers in this file. Navigation requests from QuasaTra go
 * through navigateToUri, which uses a parsed navigator when one exists and otherwise opens the raw
 * URI.
 */
package com.torlanix.quasatra.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.quasatra.app.androiduicore.QuasaTra
import com.quasatra.app.androiduicore.presentation.DCAppViewModel
import com.quasatra.app.androiduicore.presentation.context.IconFontFamily
import com.quasatra.app.androiduicore.presentation.navigation.NavigationInfo
import com.quasatra.app.androiduicore.presentation.navigation.ScreenData
import com.quasatra.app.androiduicore.ui.scaffold.BodyConstraint
import com.quasatra.app.androiduicore.ui.scaffold.ScaffoldUIProvider
import com.torlanix.base.compose.iconFontFamily
import com.torlanix.base.cpdl.DynamicLinkParameters
import com.torlanix.base.cpdl.DynamicLinkUtils
import com.torlanix.base.deferredEvent.DeferredEventService
import com.torlanix.base.modulecontract.NaviClassifierProvider
import com.torlanix.base.retrofit.ApiErrorHandler
import com.torlanix.core.design.cloud.QuasaTraAppProvider
import com.torlanix.core.design.cloud.QuasaTraInitializer
import com.torlanix.floatingtoolbox.view.FloatingToolbox
import com.torlanix.iconfont.IconFontConfig
import com.torlanix.module.base.R
import com.torlanix.nineyirouter.RouteInfo
import com.torlanix.nineyirouter.navigator.ActivityNavigator
import com.torlanix.nineyirouter.routeargs.argsgen.NyRouteDestinations
import com.torlanix.routeargs.argsgen.quasaTraMainPage
import com.torlanix.share.NyShare
import com.torlanix.utils.ActivityNavUtils
import com.torlanix.wallet.WalletLauncher
import com.torlanix.web.nywebview.quasatra.DCWebViewUtils
import com.torlanix.web.nywebview.quasatra.DcTopAppBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds the route to the main page and attaches activity-level launch flags before navigating
 * from the given context.
 */
internal fun openQuasaTraMainPage(context: Context) {
    NyRouteDestinations
        .quasaTraMainPage()
        .withInfo {
            applyActivityRoute(this)
        }.navigate(context)
}

private fun applyActivityRoute(routeInfo: RouteInfo) {
    routeInfo.activity {
        setActivityFlags(this)
    }
}

/**
 * The flags are combined with a bitwise or. Reorder-to-front brings an existing instance of the
 * activity forward instead of stacking a new one, and exclude-from-recents keeps the launched task
 * out of the recent-apps list.
 */
private fun setActivityFlags(activityNavigator: ActivityNavigator) {
    activityNavigator.addFlags(
        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
    )
}

private fun shareQuasaTraUrl(
    context: Context,
    scope: CoroutineScope,
    url: String,
    title: String,
    onLoading: (Boolean) -> Unit,
) {
    // onLoading(true) runs synchronously before the coroutine starts. The finally block always
    // pairs it with onLoading(false), whether link creation and sharing succeed or throw.
    onLoading(true)
    scope.launch {
        try {
            val parameters = DynamicLinkParameters(url)
            val shortUrl = DynamicLinkUtils.createShortLink(parameters)
            NyShare
                .Builder()
                .title(title)
                .url(shortUrl)
                .build()
                .share(context)
        } catch (e: Throwable) {
           // Failures from short-link creation or the share call are passed to ApiErrorHandler
           // instead of propagating out of the coroutine.
           ApiErrorHandler.handle(e)
        } finally {
            onLoading(false)
        }
    }
}

@Composable
internal fun QuasaTraMainPage(
    walletLauncher: WalletLauncher,
    dcAppViewModel: DCAppViewModel,
    floatingToolbox: FloatingToolbox,
    deferredEventService: DeferredEventService?,
    onBackClick: () -> Unit = {},
) {
    // init
    val bottomNavHeight = dimensionResource(R.dimen.bottom_navigation_view_height)
    val context = LocalContext.current
    val iconNameMap = IconFontConfig.getIconNames(context)
    // This scope belongs to the composition, so a share started from the top bar is cancelled if
    // the page leaves composition.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // When a deferred event arrives, the design cloud app is initialized again with the current
    // context, and only then is the page currently shown reloaded.
    detectDeferredEvent(
        context = context,
        scope = scope,
        lifecycleOwner = lifecycleOwner,
        deferredEventService = deferredEventService,
        onEventReceived = {
            val quasaTraApp = QuasaTraAppProvider.getInstance().getQuasaTraApp()
            QuasaTraInitializer.initialize(
                quasaTraApp,
                context,
            )
            quasaTraApp.appGlobal.reloadCurrentPage()
        },
    )

    // state
    val currentScreenData = dcAppViewModel.currentScreenData.observeAsState().value

    // build scaffold UI
    val scaffoldUIProvider =
        ScaffoldUIProvider(
            topBarContent = {
                buildPageContent(
                    currentScreenData,
                    walletLauncher,
                    onBackClick,
                    context,
                    scope,
                )()
            },
            walletContent = createWalletContent(walletLauncher),
            toolboxContent = createToolboxContent(bottomNavHeight, floatingToolbox),
            constraint =
                BodyConstraint(
                    bottom = bottomNavHeight,
                ),
        )

    // Combines the font from iconFontFamily() with the icon name map read from IconFontConfig, so
    // QuasaTra can resolve icons by name.
    val family =
        IconFontFamily.create(
            iconFontFamily(),
            iconNameMap,
        )

    // Every navigation request that QuasaTra emits is forwarded to navigateToUri with the
    // composition's context.
    QuasaTra(
        dcAppViewModel = dcAppViewModel,
        provider = scaffoldUIProvider,
        family = family,
        onNavigate = { navigateToUri(context, it) },
    )
}

@Composable
private fun buildPageContent(
    currentScreenData: ScreenData?,
    launcher: WalletLauncher,
    onBackClick: () -> Unit,
    context: Context,
    scope: CoroutineScope,
): @Composable () -> Unit {
    val title = currentScreenData?.title
    val path = currentScreenData?.navRoute?.path
    val homePath = QuasaTraAppProvider.getInstance().getInitInfo()?.homePageMeta?.homePagePath

    // If there is no screen data and no init info, both path and homePath are null. They then
    // compare equal, so the native home content is shown rather than a top bar.
    return if (path == homePath) {
        // show native content if the current page is DC home page
        nativeAppHome(launcher)
    } else {
        // otherwise show a TopAppBar
        {
            QuasaTraTopBar(
                title = title,
                onBackClick = onBackClick,
                context = context,
                scope = scope,
                data = currentScreenData,
            )
        }
    }
}

@Composable
private fun QuasaTraTopBar(
    title: String?,
    onBackClick: () -> Unit,
    context: Context,
    scope: CoroutineScope,
    data: ScreenData?,
) {
    // A null title becomes an empty string. Sharing falls back to an empty URL and title when data
    // is null, and passes a no-op onLoading, so no loading state is shown while the short link is
    // built.
    DcTopAppBar(
        title = title.orEmpty(),
        onBackClick = { onBackClick() },
        onResetClick = {
            DCWebViewUtils.let {
                // The web view cache is cleared before restart is called, so the restart runs
                // after the cache has been emptied.
                it.clearCache(context)
                it.restart(context)
            }
        },
        onShareClick = {
            shareQuasaTraUrl(
                context = context,
                scope = scope,
                url = data?.url.orEmpty(),
                title = data?.title.orEmpty(),
                onLoading = { },
            )
        },
    )
}

private fun createWalletContent(launcher: WalletLauncher): ( @Composable () -> Unit) =
     nativeAppWallet(launcher)

/**
 * The toolbox sits 8dp above the bottom navigation. For example, a navigation height of 56dp gives
 * 64dp of bottom padding.
 */
private fun createToolboxContent(bottomNavHeight: Dp, floatingToolbox: FloatingToolbox):  (@Composable () -> Unit) =
    nativeAppToolbox(
        modifier = Modifier.padding(
            bottom = bottomNavHeight.plus(8.dp)
        ),
        floatingToolbox = floatingToolbox,
    )

private fun navigateToUri(context: Context, info: NavigationInfo?) {
    val uri = info?.uri
    NaviClassifierProvider.getInstance().let {
        // A null classifier, or a URI it cannot parse, yields a null navigator. In that case the
        // raw URI, which may itself be null when info is null, is handed to
        // ActivityNavUtils.openUrl.
        val navigator = it?.parse(uri)
        if (navigator == null) {
            ActivityNavUtils.openUrl(context, uri)
        } else {
            navigator.navigate(context)
        }
    }
}
