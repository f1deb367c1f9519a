/*
 * Told by a promotion basket when an added item would go past its maximum buy count.
 */
package com.torlanix.module.promotion.ui.v3.basket

interface OnAddItemOverBuyMaxCountListener {
    fun onOverBuyMaxCount(maxCount: Int)
}
