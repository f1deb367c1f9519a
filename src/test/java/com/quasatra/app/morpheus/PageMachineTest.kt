/*
 * The app and page machines against the design-cloud stand-in: init fetches the app config; a
 * known route gets Ready with its components keyed "pageId.componentId" and the page meta in the
 * store; an unknown route is NoMatch; with the server down init and the page fail.
 */
package com.quasatra.app.morpheus

import com.quasatra.app.morpheus.machine.infra.page.PageState
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PageMachineTest {
    @Test fun pagesFollowTheDesignCloudApi() = runBlocking {
        designCloudStub().use { stub ->
            val app = quasaTraApp(stub.baseUrl)
            app.init()
            assertEquals(InitState.Success, app.initState.value)
            assertEquals(listOf("home", "product"), app.appMachine.context.appConfig!!.routes.map { it.path })

            val home = app.appMachine.openPage("home")
            assertEquals(PageState.Ready, home.settled())
            val refs = home.context.componentRefs
            assertEquals(setOf("home.banner", "home.products", "home.tabs"), refs.keys)
            assertEquals(listOf(listOf("top"), listOf("main")), home.context.config?.pageRaw?.areasTemplate)
            // the nested component that the tabs' content names came with the page
            assertTrue("card" in refs.getValue("home.tabs").context.componentConfigs)
            assertEquals(
                Json.parseToJsonElement("""{"title":"Home","description":"Torlanix home page"}"""),
                app.appGlobal.dataStoreV2.data.at("defaultPageMeta"),
            )

            val product = app.appMachine.openPage("product")
            assertEquals(PageState.Ready, product.settled())
            assertEquals(listOf("left", "right"), product.context.config?.pageRaw?.meshArea?.order)
            assertEquals(setOf("product.gallery", "product.card"), product.context.componentRefs.keys)

            assertEquals(PageState.NoMatch, app.appMachine.openPage("nowhere").settled())
            app.appMachine.stop()
        }
    }

    @Test fun serverDownFailsInitAndPage() = runBlocking {
        val stub = designCloudStub()
        val baseUrl = stub.baseUrl
        stub.close()
        val app = quasaTraApp(baseUrl)
        app.init()
        assertTrue(app.initState.value is InitState.Failure)
        val page = app.appMachine.openPage("home")
        assertTrue(page.settled() is PageState.RouteRelatedFailure)
        page.stop()
    }
}
