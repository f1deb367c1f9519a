package com.torlanix

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.garravio.sdk.wallet.CreditCardManageActivity
import com.google.android.gms.ads.AdInventory
import com.torlanix.ads.google.data.NativeFormatImage
import com.torlanix.ads.google.data.NativeFormatProductCard
import com.torlanix.ads.google.data.NyGoogleAdItem
import com.torlanix.ads.google.image.NyGoogleAdNativeFormatImageView
import com.torlanix.ads.google.productcard.NyGoogleAdProductCardContainer
import com.torlanix.core.global.config.ServerSettings
import com.torlanix.module.promotion.ui.v3.PromoteDetailFragment
import com.torlanix.module.promotion.ui.v3.PromotionActivity
import com.torlanix.quasatra.ui.QuasaTraMainActivity
import com.torlanix.storestock.result.StoreStockQueryResultActivity
import com.torlanix.storestock.result.StoreStockQueryResultViewModel
import com.torlanix.stub.BackendStub
import com.torlanix.stub.DesignCloudBackend
import com.torlanix.stub.SalePageBackend
import com.torlanix.stub.ShortLinkBackend
import com.torlanix.stub.StoreStockBackend
import com.torlanix.stub.WalletBackend
import com.torlanix.stub.WelcomeBackend
import com.torlanix.wallet.WalletLauncher
import com.torlanix.welcomepage.WelcomeActivity
import com.torlanix.welcomepage.WelcomeRun
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The app's starts: each launches one Activity, prints the texts on screen and saves a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartExamples {
    @Test fun promotion() {
        // No backend is started for this test; setup() takes the Activity through create, start
        // and resume, so its fragment is attached by the time it is looked up.
        val activity = Robolectric.buildActivity(PromotionActivity::class.java).setup().get()
        // The cast throws if no fragment carries the tag "promote_detail", which fails the test
        // instead of printing an empty screen.
        val fragment = activity.supportFragmentManager.findFragmentByTag("promote_detail") as PromoteDetailFragment
        // The basket listener is called directly with 5 so that its over-limit toast is shown;
        // ShadowToast reports the most recent toast, or null if none was shown.
        fragment.basketListener.onOverBuyMaxCount(5)
        println("toast: " + ShadowToast.getTextOfLatestToast())
        show(activity, "promotion")
    }

    @Test fun storeStock() {
        BackendStub(listOf(StoreStockBackend())).start().use { stub ->
            ServerSettings.shopApiBaseUrl = stub.baseUrl
            val intent = Intent(RuntimeEnvironment.getApplication(), StoreStockQueryResultActivity::class.java)
                .putExtra(StoreStockQueryResultActivity.EXTRA_SKU_ID, 1001L)
                .putExtra(StoreStockQueryResultActivity.EXTRA_CITY_ID, -99)
                .putExtra(StoreStockQueryResultActivity.EXTRA_SHOW_RESERVABLE, true)
            val activity = Robolectric.buildActivity(StoreStockQueryResultActivity::class.java, intent).setup().get()
            // The requests run on other threads; the main looper takes their results.
            val viewModel = ViewModelProvider(activity)[StoreStockQueryResultViewModel::class.java]
            // This is at most 500 rounds of idle plus a 10 ms sleep, so roughly five seconds; once
            // loading turns false, the remaining rounds do nothing and no further sleeps occur.
            repeat(500) {
                if (viewModel.loading.value) {
                    ShadowLooper.idleMainLooper()
                    Thread.sleep(10)
                }
            }
            show(activity, "store-stock")
        }
    }

    /** The two ad views of the shop app in one screen, served by the ads stand-in and the shop backend stand-in. */
    @Test fun ads() = BackendStub(listOf(SalePageBackend())).start().use { backend ->
        ServerSettings.shopApiBaseUrl = backend.baseUrl
        // This is a plain single-colour 600x200 bitmap that serves as the banner image; the ad
        // view sizes its image from the bitmap's proportions.
        val banner = Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(255, 152, 0)) }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // In the image view's own tests, the format-type asset holds the shop id, which must equal
        // NyConfigV2.shopId for the ad to be shown.
        AdInventory.add(
            "/shop/home_banner", "image-format",
            texts = mapOf(NativeFormatImage.ASSET_FORMAT_TYPE to "1", NativeFormatImage.ASSET_CLICK_URL to "torlanix://promotion"),
            images = mapOf(NativeFormatImage.ASSET_IMAGE to BitmapDrawable(activity.resources, banner)),
        )
        AdInventory.add(
            "/shop/home_card", "card-format",
            texts = mapOf(NativeFormatProductCard.ASSET_FORMAT_TYPE to "1", NativeFormatProductCard.ASSET_SALE_PAGE_ID to "1001"),
        )
        val image = NyGoogleAdNativeFormatImageView(activity)
        val card = NyGoogleAdProductCardContainer(activity)
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(image)
            addView(card)
        })
        // Advancing the looper by 100 ms lets layout run, so the image view has a measured width
        // before its ad is loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        image.loadAd(NyGoogleAdItem(unitId = "/shop/home_banner", formatId = "image-format"), contentType = "banner", viewType = "home")
        card.bindOwners(activity, activity)
        card.loadAd(NyGoogleAdItem(unitId = "/shop/home_card", formatId = "card-format"))
        val deadline = System.currentTimeMillis() + 5000 // the card comes over HTTP
        // Sleeping gives the HTTP thread time to answer, and idling then runs its posted result.
        // If the five-second deadline passes, the screenshot is taken anyway, showing whatever the
        // card displays at that point.
        while (card.getChildAt(0).visibility != View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        show(activity, "ads")
    }

    @Test fun wallet() = BackendStub(listOf(WalletBackend())).start().use { backend ->
        ServerSettings.walletApiBaseUrl = backend.baseUrl
        val intent = Intent(RuntimeEnvironment.getApplication(), CreditCardManageActivity::class.java)
            .putExtra(CreditCardManageActivity.EXTRA_BASE_URL, ServerSettings.walletApiBaseUrl)
            .putExtra(CreditCardManageActivity.EXTRA_ACCESS_TOKEN, "token-u1001")
            .putExtra(CreditCardManageActivity.EXTRA_USER_ID, "u1001")
        val activity = Robolectric.buildActivity(CreditCardManageActivity::class.java, intent).setup().get()
        // These are a fixed 100 rounds, about two seconds of real time, with no condition to end
        // early.
        repeat(100) { ShadowLooper.idleMainLooper(); Thread.sleep(20) } // the wallet backend answers
        show(activity, "wallet")
    }

    /** The launcher: the welcome page loads the shop's data, then opens the design-cloud main page, shown here. */
    @Test fun welcome() = shop {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // Each run(20) is one 20 ms looper step plus a 10 ms sleep, so this allows up to 500 steps
        // for the welcome page to load and finish.
        repeat(500) { if (!welcome.isFinishing) run(20) }
        // This is the Intent the welcome page started, so the main Activity below receives the
        // same extras that welcome passed to it.
        val next = shadowOf(welcome).nextStartedActivity
        println("welcome finished: ${welcome.isFinishing}, opens ${next?.component?.className}")
        val main = Robolectric.buildActivity(QuasaTraMainActivity::class.java, next).setup().get()
        // run(3000) is 150 rounds, which leaves the design-cloud requests time to answer before
        // the screenshot.
        run(3000)
        show(main, "welcome")
    }

    @Test fun mainPage() = shop {
        val main = Robolectric.buildActivity(QuasaTraMainActivity::class.java).setup().get()
        run(3000)
        show(main, "main-page")
    }

    /** The shop's servers for the app as a whole, and a signed-in VIP member of shop 1. */
    private fun shop(start: () -> Unit) =
        BackendStub(listOf(WelcomeBackend(), DesignCloudBackend(), ShortLinkBackend(), WalletBackend())).start().use { stub ->
            ServerSettings.shopApiBaseUrl = stub.baseUrl
            ServerSettings.walletApiBaseUrl = stub.baseUrl
            ServerSettings.designCloudApiBaseUrl = stub.baseUrl
            // The member id is written with commit() before start runs, so the Activities read a
            // VIP member of shop 1.
            WelcomeRun.prepare(shopId = 1, loginToken = "token-vip").edit().putString(WalletLauncher.MEMBER_ID, "m-vip").commit()
            start()
        }

    /** Lets the main looper (and the frames) run for [millis] while the requests answer. */
    private fun run(millis: Long) = repeat((millis / 20).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }

    companion object {
        fun show(activity: Activity, name: String) {
            // Idling first runs any pending layout and posted work, so the texts and the drawing
            // reflect the latest state.
            ShadowLooper.idleMainLooper()
            val root = activity.window.decorView
            texts(root).forEach { println("text: $it") }
            // Bitmap.createBitmap throws for a width or height of zero, which an unlaid-out root
            // would have, so each side is raised to at least 1.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The path is relative to the test run's working directory, and mkdirs creates
            // target/screenshots if it does not exist.
            val out = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${out.absolutePath} ${bitmap.width}x${bitmap.height}")
        }

        /**
         * The visibility check comes first so hidden subtrees are skipped entirely. The Compose
         * host view is also a ViewGroup, so RootForTest must be matched before the ViewGroup case,
         * or its semantics would never be read.
         */
        private fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is RootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        /**
         * The walk is depth first: each node's own Text entries come before its children's, using
         * the unmerged tree so nested texts are not combined.
         */
        private fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.children.flatMap { texts(it) }
    }
}
