/*
 * The promotion detail screen. It holds the listener that its basket tells of an over-maximum
 * count, and shows that notice to the user.
 */
package com.torlanix.module.promotion.ui.v3

import android.widget.Toast
import androidx.fragment.app.Fragment
import com.torlanix.R
import com.torlanix.module.promotion.ui.v3.basket.OnAddItemOverBuyMaxCountListener

class PromoteDetailFragment : Fragment() {
    val basketListener: OnAddItemOverBuyMaxCountListener = SkuOverBuyMaxCountListener(this)

    fun showOverBuyMaxCount(maxCount: Int) {
        Toast.makeText(
            requireContext(),
            getString(R.string.promote_over_buy_max_count, maxCount),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
