/*
 * Checks one-shot location, continuous watching with upload and automatic checkout, and the
 * methods for a leftover GPS log. The tests drive the GPS provider through host.gps and answer
 * permission requests through host.permission. Watching writes fixes to
 * gps_log/<user_id>_<skiarea_id>_<checkin_id>.csv under filesDir, and the tests compare that file
 * with what TestServer receives.
 */
package jp.co.mirodor.yukiyama

import android.Manifest
import jp.co.mirodor.yukiyama.start.AppHost
import jp.co.mirodor.yukiyama.start.JsRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JsRecorder::class])
class LocationTest {

    @Test
    fun getLocationAsksForThePermissionAndAnswersOneGoodFix() {
        val host = AppHost().launch()
        host.post("""{"method":"getLocation","param":{"type":1}}""")
        // 2000 is the request code of the getLocation permission request.
        assertEquals(2000, shadowOf(host.mainActivity).lastRequestedPermission.requestCode)
        host.permission(true)
        host.gps(36.5, 138.5, accuracy = 500f)
        // A fix with 500 m accuracy gets no answer. The 20 m fix that follows is answered.
        assertEquals(null, host.json("getLocation"))
        host.gps(36.5, 138.5, accuracy = 20f, speed = 3f, bearing = 90f, altitude = 1200.0)
        val fix = host.json("getLocation")!!
        assertTrue(fix.getBoolean("status"))
        assertEquals(36.5, fix.getDouble("lat"), 0.0)
        assertEquals(1200.0, fix.getDouble("altitude"), 0.0)
        // course carries the fix's bearing, which is 90 degrees here.
        assertEquals(90.0, fix.getDouble("course"), 0.0)
        assertTrue(fix.getString("timestamp").matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        // A one-shot request starts no service and leaves no GPS listener registered.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
        assertTrue(shadowOf(host.app.getSystemService(android.location.LocationManager::class.java)).getLocationRequests(android.location.LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun getLocationDenied() {
        val host = AppHost().launch()
        host.post("""{"method":"getLocation"}""")
        host.permission(false)
        assertFalse(host.json("getLocation")!!.getBoolean("status"))
    }

    @Test
    fun watchLocationLogsUploadsAndChecksOutOutsideTheArea() {
        TestServer().use { server ->
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            val host = AppHost().launch()
            host.post("""{"method":"startWatchLocation","param":{"user_id":1,"skiarea_id":2,"checkin_id":3,"token":"t",
                "update_location_url":"${server.url}/update","checkout_url":"${server.url}/checkout",
                "location_top":36.1,"location_bottom":36.0,"location_right":138.1,"location_left":138.0}}""")
            // With only fine location granted, starting a watch first shows a dialog mentioning
            // 常に許可. Its positive button requests permission with code 2004.
            assertTrue(host.out.any { it.startsWith("dialog") && it.contains("常に許可") })
            host.clickButton("positive")
            assertEquals(2004, shadowOf(host.mainActivity).lastRequestedPermission.requestCode)
            host.permission(false)
            host.waitMs(600)
            // After that request is denied, a second dialog about running in the background
            // appears by 600 ms later. Its positive button opens the battery-optimization
            // exemption screen for the package.
            assertTrue(host.out.last().startsWith("dialog") && host.out.last().contains("バックグラウンドでの常時実行"))
            host.clickButton("positive")
            assertTrue(host.out.last().contains("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:jp.co.mirodor.yukiyama"))

            host.gps(36.099, 138.05, speed = 2f, bearing = 10f)
            val log = File(host.app.filesDir, "gps_log/1_2_3.csv")
            // A fix inside the area (36.099, below the top of 36.1) is logged as one line and
            // passed to the page.
            assertEquals(1, log.readLines().size)
            assertTrue(log.readText().contains(",36.099,138.05,"))
            assertTrue(host.js.last().startsWith("window.hybridlibs._watchLocationCallback([{\"status\":true,\"lat\":36.099"))
            host.waitMs(1000)
            val upload = server.requests.single()
            assertEquals("POST", upload.method)
            assertEquals("/update", upload.path)
            // The upload sends the ids and token as headers and the whole log file as its body.
            assertEquals(listOf("1", "2", "3", "t"), listOf("Userid", "Skiareaid", "Checkinid", "Token").map { upload.headers[it] })
            assertEquals(log.readText(), upload.body)

            // The test sends three fixes north of the 36.1 top, a minute apart. It then expects a
            // checkout request, the auto-checkout callback and deletion of the log.
            for (lat in listOf(36.101, 36.102, 36.103)) {
                host.waitMs(60000)
                host.gps(lat, 138.05, speed = 2f, bearing = 10f)
            }
            host.waitMs(1000)
            assertEquals("/checkout?user_id=1&token=t&checkin_id=3&maxSpeed=0&slideDistance=0", server.requests.last().path)
            assertTrue(host.js.contains("window.hybridlibs._autoCheckoutCallback('スキー場範囲外のためチェックアウトしました.')"))
            assertFalse(log.exists())
        }
    }

    @Test
    fun stopWatchLocationAndALogLeftOver() {
        TestServer().use { server ->
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            val host = AppHost().launch()
            host.post("""{"method":"startWatchLocation","param":{"user_id":1,"skiarea_id":2,"checkin_id":4}}""")
            host.post("""{"method":"stopWatchLocation"}""")
            // Stopping the watch removes the GPS listener.
            assertTrue(shadowOf(host.app.getSystemService(android.location.LocationManager::class.java)).getLocationRequests(android.location.LocationManager.GPS_PROVIDER).isEmpty())

            val ids = """"user_id":5,"skiarea_id":6,"checkin_id":7"""
            host.post("""{"method":"checkRestGeodata","param":{$ids}}""")
            // checkRestGeodata reports whether a leftover log exists for these ids: false before
            // the file is written and true after.
            assertTrue(host.js.last().endsWith("('checkRestGeodata', false)"))
            File(host.app.filesDir, "gps_log").mkdirs()
            File(host.app.filesDir, "gps_log/5_6_7.csv").writeText("a,b\nc,d")
            host.post("""{"method":"checkRestGeodata","param":{$ids}}""")
            assertTrue(host.js.last().endsWith("('checkRestGeodata', true)"))
            host.post("""{"method":"getLocalGeodata","param":{$ids}}""")
            // The log text is returned as a JavaScript string with its newline escaped as \n.
            assertEquals("window.hybridlibs._nativeCallback('getLocalGeodata', 'a,b\\nc,d')", host.js.last())
            host.post("""{"method":"sendRestGeodata","param":{$ids,"token":"t","update_location_url":"${server.url}/update"}}""")
            assertTrue(host.json("sendRestGeodata")!!.getBoolean("status"))
            assertEquals("a,b\nc,d", server.requests.single().body)
            host.post("""{"method":"checkRestGeodata","param":{$ids}}""")
            // After sendRestGeodata uploads the file and answers true, the leftover check turns
            // false again.
            assertTrue(host.js.last().endsWith("('checkRestGeodata', false)"))
        }
    }
}
