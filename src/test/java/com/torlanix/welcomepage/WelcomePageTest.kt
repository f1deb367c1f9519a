/*
 * WelcomeRun runs one welcome page load outside the activity. It prepares the shop and login
 * token, points the shop API at a stub that serves the given backend plus design-cloud pages,
 * calls fetchDataBody on a new WelcomePageViewModel and idles the main looper until the job
 * completes. finish, error and stored then read the LiveData results and the saved preferences.
 * WelcomePageTest uses it for an open shop, checking every stored piece and the member display
 * config, and for an offline shop, checking the dialog and that nothing is stored.
 */
package com.torlanix.welcomepage

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.quasatra.app.morpheus.QuasaTraApp
import com.quasatra.app.morpheus.ServerType
import com.quasatra.app.morpheus.model.ServerConfig
import com.torlanix.AppStatusChecker
import com.torlanix.base.helper.CensorHelper
import com.torlanix.core.global.config.NyConfigV2
import com.torlanix.core.global.config.ServerSettings
import com.torlanix.stub.BackendStub
import com.torlanix.stub.DesignCloudBackend
import com.torlanix.stub.StubBackend
import com.torlanix.stub.WelcomeBackend
import com.torlanix.welcomepage.data.ActivityFinishEvent
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** One welcome page load, run as its launcher Activity runs it; [stored] reads what the repo stored. */
internal class WelcomeRun(
    shopId: Int = 1,
    loginToken: String? = null,
    repaired: Boolean = false,
    domain: String = "torlanix.example",
    backend: StubBackend = WelcomeBackend(),
    cancel: Boolean = false,
) {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Property initializers run in order, so prepare resets the config and writes the token before
     * init starts the load.
     */
    private val preferences = prepare(shopId, loginToken)
    val viewModel: WelcomePageViewModel

    init {
        // The stub closes as soon as the job has completed, so nothing after init can reach it.
        BackendStub(listOf(backend, DesignCloudBackend())).start().use { stub ->
            ServerSettings.shopApiBaseUrl = stub.baseUrl
            // The view model is built after the shop API URL points at the stub.
            viewModel = WelcomePageViewModel(app)
            // A plain activity, used here only for AppStatusChecker.
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            // Builds the design-cloud app for the given domain, served from the stub URL.
            val quasaTraApp = QuasaTraApp(domain, ServerConfig(ServerType.Production, stub.baseUrl))
            // in a supervisor scope, so that a failed load reaches fetchDataBody's catch through its await
            val job = viewModel.viewModelScope.launch {
                supervisorScope {
                    fetchDataBody(viewModel, repaired, CensorHelper(), Intent(), quasaTraApp, AppStatusChecker(activity))
                }
            }
            // Cancellation is asked for right after launch; the loop below still waits for the job
            // to complete.
            if (cancel) job.cancel()
            val end = System.currentTimeMillis() + 10_000
            while (!job.isCompleted) {
                check(System.currentTimeMillis() < end) { "timed out" }
                ShadowLooper.idleMainLooper()
                Thread.sleep(5)
            }
            // One more idle runs main-thread work posted as the job ended, before finish, error
            // and stored are read.
            ShadowLooper.idleMainLooper()
        }
    }

    /**
     * These are the current LiveData values, null when the load never posted one.
     */
    val finish get() = WelcomePageViewModel.getActivityFinishLiveData(viewModel).value
    val error get() = WelcomePageViewModel.getEventLiveData(viewModel).value

    companion object {
        /** The shop, a clean config, and the member's login token where the login leaves it. */
        fun prepare(shopId: Int, loginToken: String?): SharedPreferences {
            NyConfigV2.shopId = shopId
            // Clears member display settings that a previous run may have left in the config.
            NyConfigV2.jsonVipDisplaySettings = null
            NyConfigV2.jsonCustomVipMemberDisplay = null
            NyConfigV2.customVipMemberDisplayLanguage = null
            return RuntimeEnvironment.getApplication().getSharedPreferences(WelcomePageRepository.PREFERENCES, 0).apply {
                // Clears every welcome preference and writes the token; a null token leaves no
                // entry, and commit writes at once.
                edit().clear().putString(WelcomePageRepository.LOGIN_TOKEN, loginToken).commit()
            }
        }
    }

    /**
     * Reads the stored JSON and descends one object member per dot-separated name; an empty path
     * returns the whole value. toString gives JSON text, so strings come back in quotes, as with
     * currency. Returns null when the key is absent.
     */
    fun stored(key: String, path: String = "") = preferences.getString(key, null)?.let {
        path.split('.').filter { it.isNotEmpty() }.fold(JsonParser.parseString(it)) { json, name -> json.asJsonObject[name] }
    }?.toString()
}

@RunWith(RobolectricTestRunner::class)
class WelcomePageTest {
    @Test fun onlineShopStoresTheShopAndMemberDataAndFinishesWithThePreInitResult() {
        val run = WelcomeRun(shopId = 1, loginToken = "token-vip")

        assertEquals(ActivityFinishEvent(isPreInitSuccess = true), run.finish)
        assertNull(run.error)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // session: VIP member data and its card, both checks finished
        assertEquals("301", run.stored("vipMemberData", "datum.vipShopMemberCard.id"))
        assertEquals("\"Gold card\"", run.stored("vipMemberItemData", "name"))
        // Both repo checks report finished after a logged-in run.
        assertTrue(run.viewModel.repo.isLoginCheckFinished && run.viewModel.repo.isMemberCheckFinished)
        // welcome data (tailored to the member's tier), templates, member display settings
        assertEquals("{\"shopName\":\"Torlanix Demo Shop\",\"plan\":\"Standard\"}", run.stored("shopContract"))
        assertEquals("\"TWD\"", run.stored("shopStaticSetting", "currency"))
        assertEquals("\"welcome-gold\"", run.stored("cmsState", "homeBanner"))
        assertNull(run.stored("referrerInfo"))
        assertEquals("[{\"Key\":\"material\",\"Name\":\"Material\"}]", run.stored("productPageTemplates"))
        // Member display settings land in NyConfigV2, not in the preferences.
        assertEquals("{\"IsShowCustomVipMember\":true}", NyConfigV2.jsonVipDisplaySettings)
        assertEquals("{\"columns\":2,\"blocks\":[\"card\",\"points\",\"coupons\"]}", NyConfigV2.jsonCustomVipMemberDisplay)
        assertEquals("My coupons", NyConfigV2.customVipMemberDisplayLanguage?.get("coupons"))
    }

    @Test fun offlineShopShowsItsMessageAndGoesNoFurther() {
        val run = WelcomeRun(shopId = 2, loginToken = "token-vip")

        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("The shop is closed for maintenance until 10:00.", shadowOf(dialog).message)
        // An offline shop stops at the dialog: no finish event, no error, and none of the session
        // or welcome data is stored.
        assertNull(run.finish)
        assertNull(run.error)
        assertNull(run.stored("vipMemberData"))
        assertNull(run.stored("shopContract"))
    }
}
