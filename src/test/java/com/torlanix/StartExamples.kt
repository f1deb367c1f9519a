package com.torlanix

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garravio.sdk.wallet.CreditCardManageActivity
import com.torlanix.core.global.config.ServerSettings
import com.torlanix.module.promotion.ui.v3.PromoteDetailFragment
import com.torlanix.module.promotion.ui.v3.PromotionActivity
import com.torlanix.stub.BackendStub
import com.torlanix.stub.WalletBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The app's starts: each launches one Activity, prints the texts on screen and saves a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartExamples {
    @Test fun promotion() {
        val activity = Robolectric.buildActivity(PromotionActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag("promote_detail") as PromoteDetailFragment
        fragment.basketListener.onOverBuyMaxCount(5)
        println("toast: " + ShadowToast.getTextOfLatestToast())
        show(activity, "promotion")
    }

    @Test fun wallet() = BackendStub(listOf(WalletBackend())).start().use { backend ->
        ServerSettings.walletApiBaseUrl = backend.baseUrl
        val intent = Intent(RuntimeEnvironment.getApplication(), CreditCardManageActivity::class.java)
            .putExtra(CreditCardManageActivity.EXTRA_BASE_URL, ServerSettings.walletApiBaseUrl)
            .putExtra(CreditCardManageActivity.EXTRA_ACCESS_TOKEN, "token-u1001")
            .putExtra(CreditCardManageActivity.EXTRA_USER_ID, "u1001")
        val activity = Robolectric.buildActivity(CreditCardManageActivity::class.java, intent).setup().get()
        repeat(100) { ShadowLooper.idleMainLooper(); Thread.sleep(20) } // the wallet backend answers
        show(activity, "wallet")
    }

    companion object {
        fun show(activity: Activity, name: String) {
            ShadowLooper.idleMainLooper()
            val root = activity.window.decorView
            texts(root).forEach { println("text: $it") }
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${out.absolutePath} ${bitmap.width}x${bitmap.height}")
        }

        private fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is RootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        private fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.children.flatMap { texts(it) }
    }
}
