/*
 * Covers the welcome load's edge cases through WelcomeRun: member tier tailoring, one failing
 * template fetch, a failure with repaired set, and a cancelled load. failing wraps WelcomeBackend
 * so that chosen requests get a 500 and the rest are answered as usual.
 */
package com.torlanix.welcomepage

import com.torlanix.stub.StubBackend
import com.torlanix.stub.StubRequest
import com.torlanix.stub.StubResponse
import com.torlanix.stub.WelcomeBackend
import com.torlanix.welcomepage.data.ActivityFinishEvent
import com.torlanix.welcomepage.exception.WelcomePageErrorEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class WelcomePageRulesTest {
    /** The shop backend stand-in, with the requests that [fails] picks answered 500. */
    private fun failing(fails: (StubRequest) -> Boolean) = object : StubBackend {
        // Each failing backend holds its own WelcomeBackend.
        private val backend = WelcomeBackend()

        override fun handle(request: StubRequest) =
            if (fails(request)) StubResponse(500, """{"error":"down"}""") else backend.handle(request)
    }

    @Test fun memberTierTailorsTheWelcomeDataOnlyForAMatchingLevel() {
        val vip = WelcomeRun(loginToken = "token-vip")
        // token-vip matches a tier with data, so the stored CMS state carries that tier's banner
        // and the tier's sale page ids are stored.
        assertEquals("{\"theme\":\"default\",\"homeBanner\":\"welcome-gold\"}", vip.stored("cmsState"))
        assertEquals("[2001,2002]", vip.stored("crmSalePageData", "salePageIds"))

        // level 1 has no tier data: the CMS state stays and the tier's sale pages are none
        val basic = WelcomeRun(loginToken = "token-basic", domain = "unknown.example")
        assertEquals("{\"theme\":\"default\",\"homeBanner\":\"welcome-all\"}", basic.stored("cmsState"))
        assertNull(basic.stored("crmSalePageData"))
        assertNull("a non-VIP member loads no VIP data", basic.stored("vipMemberData"))
        // the design-cloud API doesn't know the domain: pre-init fails, the page still finishes
        assertEquals(ActivityFinishEvent(isPreInitSuccess = false), basic.finish)
    }

    @Test fun failingTemplateFetchStillSavesTheOther() {
        // Only the card template request, with type SalePageCard, fails.
        val run = WelcomeRun(backend = failing { it.query["type"] == "SalePageCard" })

        assertNull(run.stored("productCardTemplates"))
        assertEquals("[{\"Key\":\"material\",\"Name\":\"Material\"}]", run.stored("productPageTemplates"))
        assertEquals(ActivityFinishEvent(isPreInitSuccess = true), run.finish)
    }

    @Test fun failureBreaksAndGoesToTheApiErrorHandlerWhenRepaired_cancellationPostsNothing() {
        // The display settings call answers 500. With repaired true, the error goes to
        // ApiErrorHandler, which logs once, and a Break event carries the HttpException.
        val broken = WelcomeRun(repaired = true, backend = failing { it.path.endsWith("vip-member/display-settings") })
        val event = broken.error as WelcomePageErrorEvent.Break
        assertEquals(500, (event.throwable as HttpException).code())
        // A broken load never posts the finish event.
        assertNull(broken.finish)
        assertEquals(1, ShadowLog.getLogsForTag("ApiErrorHandler").size)

        // Empties the log so the checks below see only the cancelled run's entries.
        ShadowLog.clear()
        val cancelled = WelcomeRun(cancel = true)
        assertTrue("cancelled while loading", ShadowLog.getLogsForTag("WelcomePage").any { "fetchData Error" in it.msg })
        // Cancellation is logged by the welcome page but posts neither an error nor a finish
        // event.
        assertNull(cancelled.error)
        assertNull(cancelled.finish)
        assertTrue("not repaired: the handler is not called", ShadowLog.getLogsForTag("ApiErrorHandler").isEmpty())
    }
}
