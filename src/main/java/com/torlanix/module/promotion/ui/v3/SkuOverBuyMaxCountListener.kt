/*
 * Relays a basket's over-maximum-count notice to the held PromoteDetailFragment.
 */
package com.torlanix.module.promotion.ui.v3

import com.torlanix.module.promotion.ui.v3.basket.OnAddItemOverBuyMaxCountListener

class SkuOverBuyMaxCountListener(
    private val fragment: PromoteDetailFragment
) : OnAddItemOverBuyMaxCountListener {
    override fun onOverBuyMaxCount(maxCount: Int) {
        // The fragment receives maxCount unchanged.
        fragment.showOverBuyMaxCount(maxCount)
    }
}
