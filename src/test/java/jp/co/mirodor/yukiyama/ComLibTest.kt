/*
 * Checks elevation-tile download and lookup, and an automatic checkout that ends in a local
 * notification. The tests use PNG tiles and a TestServer that answers every request. Tapping the
 * notification should hand the page the same id, type, title and message fields that
 * ComLib.localNotification puts into push_data.
 */
package jp.co.mirodor.yukiyama

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import jp.co.mirodor.yukiyama.start.AppHost
import jp.co.mirodor.yukiyama.start.JsRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JsRecorder::class])
class ComLibTest {

    /**
     * Builds a 256×256 PNG filled with one colour, which the tile tests serve as a tile.
     */
    private fun tile(color: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /**
     * Starts watching an area of latitude 36.0–36.1 and longitude 138.0–138.1. extra is spliced
     * into the param object, so it must begin with a comma.
     */
    private fun checkIn(host: AppHost, server: TestServer, extra: String = "") = host.post(
        """{"method":"startWatchLocation","param":{"user_id":1,"skiarea_id":2,"checkin_id":3,"token":"t",
        "update_location_url":"${server.url}/update","checkout_url":"${server.url}/checkout",
        "location_top":36.1,"location_bottom":36.0,"location_right":138.1,"location_left":138.0$extra}}""")

    @Test
    fun elevationTilesAndTheHeightOfAPixel() {
        val height = tile(Color.rgb(0, 0x27, 0x10))
        TestServer { 200 to height }.use { server ->
            System.setProperty("yukiyama.cdn_url", server.url)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            val host = AppHost().launch()
            val area = """{"method":"getElevationTile","param":{"skiarea_id":2,"location_top":36.002,"location_bottom":36.001,"location_right":138.002,"location_left":138.001}}"""
            host.post(area)
            host.waitMs(1000)
            assertTrue(host.js.contains("window.hybridlibs._nativeCallback('getElevationTile', true)"))
            val tiles = File(host.app.filesDir, "elevation_tile/2/map/14").walk().filter { it.isFile }.toList()
            // An area of 0.001 degrees each way is expected to need four tiles at zoom 14, stored
            // under elevation_tile/2/map/14, where 2 is the skiarea_id posted above.
            assertEquals(4, tiles.size)
            assertTrue(server.requests.all { it.path.startsWith("/elevation_map/14/") && it.path.endsWith(".png") })
            assertEquals(4, server.requests.size)
            host.post(area)
            host.waitMs(1000)
            // Asking for the same area again sends no new request, so the files already on disk
            // are reused.
            assertEquals(4, server.requests.size)

            checkIn(host, server)
            host.post("""{"method":"getElevation","param":{"lat":36.0015,"lon":138.0015}}""")
            // The served tile's colour is the one this test pairs with a height of 100.0.
            assertEquals("window.hybridlibs._nativeCallback('getElevation', '100.0')", host.js.last())
            val none = tile(Color.rgb(128, 0, 0))
            // Overwriting the stored files changes the next lookup without any download, which
            // shows that heights are read from disk.
            tiles.forEach { it.writeBytes(none) }
            host.post("""{"method":"getElevation","param":{"lat":36.0015,"lon":138.015}}""")
            assertEquals("window.hybridlibs._nativeCallback('getElevation', '0.0')", host.js.last())
        }
    }

    @Test
    fun autoCheckoutInTheBackgroundNotifies() {
        TestServer().use { server ->
            System.setProperty("yukiyama.admin_url", server.url)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            val host = AppHost().launch()
            host.post("""{"method":"ready"}""")
            // checkin_limit is one minute before now in epoch seconds, so the check-in has already
            // expired when the next fix arrives.
            checkIn(host, server, ""","checkin_limit":${System.currentTimeMillis() / 1000 - 60}""")
            host.background()
            host.gps(36.05, 138.05, speed = 2f, bearing = 10f)
            host.waitMs(1000)
            assertTrue(server.requests.last().path.startsWith("/checkout?user_id=1&token=t&checkin_id=3"))
            // While the app is in the background, the expiry is reported as a local notification
            // with id 2.
            assertTrue(host.out.contains("notification 2 自動チェックアウト: 時間経過のためチェックアウトしました"))

            host.tapNotification(2)
            host.waitMs(1000)
            assertTrue(host.js.contains("""window.hybridlibs._remotePushCallback('android', 'inactive', {"id":"2","type":"auto_checkout","title":"自動チェックアウト","message":"時間経過のためチェックアウトしました"})"""))
            // Tapping the notification reports 'inactive' with the push_data JSON and loads the
            // auto_checkout page for checkin 3.
            assertEquals("file:///android_asset/www/index.html?page=auto_checkout&checkin_id=3", host.loads.last())
        }
    }
}
