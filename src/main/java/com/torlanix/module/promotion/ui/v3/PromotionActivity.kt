/*
 * The promotion screen: hosts PromoteDetailFragment.
 */
package com.torlanix.module.promotion.ui.v3

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

class PromotionActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Adds the fragment only on a fresh start. After a recreation the fragment manager
        // restores it under its tag, and adding it again would stack a second copy. commitNow
        // attaches it before onCreate returns.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, PromoteDetailFragment(), "promote_detail")
                .commitNow()
        }
    }
}
