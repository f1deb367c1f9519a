/*
 * Opens PromotionActivity, takes the fragment it holds under the "promote_detail" tag, and checks
 * that the basket listener's over-max callback turns the count it gets into the toast text.
 */
package com.torlanix.module.promotion

import com.torlanix.module.promotion.ui.v3.PromoteDetailFragment
import com.torlanix.module.promotion.ui.v3.PromotionActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PromoteDetailFragmentTest {
    @Test fun basketNoticeShowsTheMaximumCount() {
        val activity = Robolectric.buildActivity(PromotionActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag("promote_detail") as PromoteDetailFragment

        // The count 3 must appear in the toast.
        fragment.basketListener.onOverBuyMaxCount(3)

        assertEquals("You can buy at most 3 of this item", ShadowToast.getTextOfLatestToast())
    }
}
