/*
 * Launches MainActivity through AppHost and checks what the app does at start: the first page it
 * loads, its answer to the page's ready message, custom-scheme links, and moves to the background
 * and foreground. JsRecorder is installed as a shadow. The tests read host.js, host.loads and the
 * TestServer requests to see each result.
 */
package jp.co.mirodor.yukiyama

import android.content.Intent
import android.net.Uri
import jp.co.mirodor.yukiyama.common.AppApplication
import jp.co.mirodor.yukiyama.start.AppHost
import jp.co.mirodor.yukiyama.start.JsRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JsRecorder::class])
class AppStartTest {

    /**
     * An explicit VIEW intent carrying a custom-scheme URI, aimed at MainActivity the way a tapped
     * link would be.
     */
    private fun scheme(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)

    @Test
    fun launchLoadsThePageAndAnswersReady() {
        val host = AppHost().launch()
        assertTrue(RuntimeEnvironment.getApplication() is AppApplication)
        assertEquals("file:///android_asset/www/index.html", host.loads.first())
        host.post("""{"method":"ready"}""")
        assertTrue(host.js.contains("window.hybridlibs._nativeCallback('ready', true)"))
    }

    @Test
    fun userLinkNeedsAnId() {
        val host = AppHost().launch(scheme("biz.yukiyama.app://user?id=12"))
        host.post("""{"method":"ready"}""")
        host.waitMs(3000)
        // The callback splits the link into url, scheme, host and query, and the JSON escapes each
        // slash in url as \/.
        assertTrue(host.js.contains("""window.hybridlibs._launchSchemeCallback({"url":"biz.yukiyama.app:\/\/user?id=12","scheme":"biz.yukiyama.app","host":"user","query":"id=12"})"""))

        host.newIntent(scheme("biz.yukiyama.app://user"))
        host.waitMs(3000)
        // A user link without an id adds no second callback, so the count stays at 1.
        assertEquals(1, host.js.count { it.contains("_launchSchemeCallback") })
    }

    @Test
    fun backgroundAndForeground() {
        TestServer().use { server ->
            System.setProperty("yukiyama.admin_url", server.url)
            val host = AppHost().launch()
            host.post("""{"method":"ready"}""")
            host.background()
            assertTrue(host.js.contains("window.hybridlibs._enterBackgroundCallback();"))
            host.foreground()
            assertTrue(host.js.contains("window.hybridlibs._enterEnterForeground();"))
            assertTrue(server.requests.isEmpty())

            host.background()
            // After 31 minutes in the background, returning sends one network_test request and
            // reloads the home page. It sends no second foreground callback, so the count below
            // stays at 1.
            host.waitMs(31 * 60 * 1000)
            host.foreground()
            host.waitMs(1000)
            assertEquals("/api/common/network_test", server.requests.single().path)
            assertEquals("file:///android_asset/www/index.html?page=home", host.loads.last())
            assertEquals(1, host.js.count { it.contains("_enterEnterForeground") })
        }
    }
}
