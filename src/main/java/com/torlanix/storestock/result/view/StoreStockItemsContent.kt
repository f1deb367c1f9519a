/*
 * Shows a store stock list grouped by city, with an optional description banner, an empty state
 * and paged loading. StoreStockItemsContent groups the incoming data by cityName. For each
 * non-blank city it emits a header item, followed by one row per store. The showReservable flag
 * decides whether each row is StoreStockItem or StoreStockReservableItem. The scroll position of
 * the shared list state drives onLoadMore through derived state, and every click is passed up
 * through the caller's lambdas.
 */
package com.torlanix.storestock.result.view

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.torlanix.R
import com.torlanix.base.compose.ComposeCmsColor
import com.torlanix.base.compose.clickableNoRipple
import com.torlanix.base.compose.iconFont
import com.torlanix.base.compose.toSp
import com.torlanix.core.global.config.NyConfigV2
import com.torlanix.data.model.storestock.StoreStockItemData
import com.torlanix.module.base.R as BaseR

/**
 * Row clicks pass the whole StoreStockItemData to onItemClick, while reserve clicks pass only
 * storeId and isOversea to onReserveClick.
 */
@Composable
@Suppress("LongMethod")
fun StoreStockItemsContent(
    data: List<StoreStockItemData>,
    description: String,
    showReservable: Boolean,
    onItemClick: (StoreStockItemData) -> Unit,
    onReserveClick: (storeId: Int, isOversea: Boolean) -> Unit,
    isLoading: Boolean = false,
    onLoadMore: () -> Unit = {},
) {
    // This same state instance must be handed to the LazyColumn below; its layoutInfo is what the
    // load-more check reads.
    val listState = rememberLazyListState()
    // Requests more items once the last visible item is within the last three items. Keyed on
    // isLoading, so the check follows the caller's current value.
    val shouldLoadMore = remember(isLoading) {
        // Worked case: with 20 list entries (headers and any loading row included), a last visible
        // index of 17 gives 18 > 17 and fires, while index 16 gives 17 > 17 and does not.
        derivedStateOf {
            listState.layoutInfo.run {
                // The totalItemsCount > 0 guard stops the check from firing before anything is
                // laid out. When no item is visible, the missing last index falls back to 0.
                totalItemsCount > 0 && (visibleItemsInfo.lastOrNull()?.index
                    ?: 0) + 1 > totalItemsCount - 3 && !isLoading
            }
        }
    }

    // The effect is keyed on the boolean, so it restarts only when the value flips. As a result,
    // onLoadMore runs once per false-to-true change, not on every scroll frame.
    LaunchedEffect(shouldLoadMore.value) {
        if (shouldLoadMore.value) onLoadMore()
    }
    // groupBy keeps cities in order of first appearance and keeps stores in their original order
    // within each city. It is recomputed only when a different data list is passed; stores with a
    // null cityName form their own group.
    val groupData = remember(data) { data.groupBy { it.cityName } }

    Column {
        // The banner appears only for non-blank text, and its tinted background is used only in
        // reservable mode.
        if (description.isNotBlank()) {
            Text(
                text = description,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (showReservable) {
                            Modifier.background(Color(0xFFFEFBED))
                        } else {
                            Modifier
                        },
                    )
                    .padding(vertical = 20.dp, horizontal = 20.dp),
            )
        }
        Column(
            modifier = Modifier.padding(horizontal = 20.dp),
        ) {
            // An empty list replaces the LazyColumn entirely, so the load-more check never sees
            // items in that state.
            if (data.isEmpty()) {
                StoreStockEmptyContent()
            } else {
                LazyColumn(state = listState) {
                    // Stores whose city is null or blank are still listed, just without a header
                    // above them.
                    groupData.forEach { (cityName, stockData) ->
                        if (!cityName.isNullOrBlank()) {
                            // Header keys are unique because groupBy yields each city once. Being
                            // strings, they cannot clash with the Int storeId keys.
                            item("city_header_$cityName") {
                                StoreCityHeader(cityName = cityName)
                            }
                        }
                        // Keys are storeId, so a storeId must appear only once across all of data,
                        // even across cities, because LazyColumn rejects duplicate keys.
                        items(
                            count = stockData.size,
                            key = {
                                stockData[it].storeId
                            },
                        ) { index ->
                            val stockItem = stockData[index]
                            // The same data item feeds either layout; only the reservable row
                            // exposes the reserve action.
                            if (showReservable) {
                                StoreStockReservableItem(
                                    storeName = stockItem.storeName,
                                    storeState = stockItem.stockState,
                                    reservable = stockItem.isReservable,
                                    onClick = { onItemClick(stockItem) },
                                    onReserveClick = {
                                        onReserveClick(
                                            stockItem.storeId,
                                            stockItem.isOversea,
                                        )
                                    },
                                )
                            } else {
                                StoreStockItem(
                                    storeName = stockItem.storeName,
                                    storeState = stockItem.stockState,
                                    onClick = { onItemClick(stockItem) },
                                )
                            }
                        }
                    }
                    // While loading, one extra trailing item is added. It also counts toward
                    // totalItemsCount in the load-more check.
                    if (isLoading) {
                        item {
                            Text(
                                text = "",
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The header spans the full width with vertical padding only; horizontal spacing comes from the
 * parent column.
 */
@Composable
fun StoreCityHeader(cityName: String) {
    Text(
        text = cityName,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        color = colorResource(id = BaseR.color.cms_text_default_color),
        fontSize = 16.dp.toSp(),
        fontWeight = FontWeight.Medium,
    )
}

/**
 * A plain row with the name on the left and the stock state on the right; the whole row forwards
 * taps to onClick.
 */
@Composable
fun StoreStockItem(
    storeName: String,
    storeState: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .padding(vertical = 10.dp)
            .fillMaxWidth()
            .clickableNoRipple {
                onClick()
            },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With fill = false, the name shrinks to its own width but can take all the space left
        // over after the state text.
        Text(
            text = storeName,
            modifier = Modifier
                .weight(
                    weight = 1f,
                    fill = false,
                ),
            color = Color(0xFF0279FF),
            fontSize = 15.dp.toSp(),
        )
        // The state text is capped at 160dp and right-aligned, so long states wrap instead of
        // pushing the name out.
        Text(
            text = storeState,
            modifier = Modifier
                .widthIn(max = 160.dp)
                .padding(start = 6.dp),
            color = colorResource(id = BaseR.color.cms_text_default_color),
            fontSize = 15.dp.toSp(),
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Fills the available space and centres an image above a message.
 */
@Composable
fun StoreStockEmptyContent() {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Image(
            painter = painterResource(id = R.drawable.no_location),
            contentDescription = "EmptyImage",
        )
        // The message is picked from the config flag on every composition, so it follows the
        // flag's current value.
        val messageRes = if (NyConfigV2.isAllStoreOutOfStockEnabled()) {
            R.string.all_store_out_of_stock
        } else {
            R.string.store_stock_no_result
        }
        Text(
            stringResource(messageRes),
            modifier = Modifier
                .padding(top = 6.dp),
        )
    }
}

/**
 * The left column holds the name, a chevron and the stock state. The right side shows either a
 * reserve button or a call prompt. Tapping the row outside the button calls onClick.
 */
@Composable
fun StoreStockReservableItem(
    storeName: String,
    storeState: String,
    reservable: Boolean,
    onClick: () -> Unit,
    onReserveClick: () -> Unit,
) {
    // Button colours come from the CMS colour composition local, so they follow the theme provided
    // above this composable.
    val globalCmsColor = ComposeCmsColor.localCmsColor.current

    Row(
        modifier = Modifier
            .padding(vertical = 10.dp)
            .fillMaxWidth()
            .clickableNoRipple {
                onClick()
            },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight with fill = false lets this column shrink, so the button or prompt on the
        // right keeps its natural width.
        Column(
            modifier = Modifier.weight(
                weight = 1f,
                fill = false,
            ),
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = storeName,
                    modifier = Modifier,
                    color = Color.Black,
                    fontSize = 16.dp.toSp(),
                    fontWeight = FontWeight.Medium,
                )
                Spacer(modifier = Modifier.width(4.dp))
                // The chevron is drawn as a glyph from the icon font, using a string resource as
                // the character.
                Text(
                    text = stringResource(BaseR.string.ico_chevron_right),
                    color = colorResource(id = BaseR.color.cms_color_black_20),
                    fontSize = 16.dp.toSp(),
                    fontFamily = iconFont(),
                )
            }
            Text(
                text = storeState,
                modifier = Modifier
                    .widthIn(max = 160.dp),
                color = colorResource(id = BaseR.color.cms_color_black_20),
                fontSize = 14.dp.toSp(),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End,
            )
        }
        // Only reservable stores get a clickable button; the others show a static prompt with no
        // action.
        if (reservable) {
            // The caller's onReserveClick is already bound to this store's storeId and isOversea,
            // so the button needs no arguments.
            TextButton(
                onClick = { onReserveClick() },
                modifier = Modifier.height(30.dp),
                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = globalCmsColor.buttonBackgroundColor(),
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            ) {
                Text(
                    stringResource(id = R.string.reserve),
                    color = globalCmsColor.buttonTextColor(),
                    fontSize = 14.dp.toSp(),
                )
            }
        } else {
            Text(
                text = stringResource(R.string.please_call_us),
                color = colorResource(id = BaseR.color.cms_color_black_20),
                fontSize = 14.dp.toSp(),
            )
        }
    }
}
