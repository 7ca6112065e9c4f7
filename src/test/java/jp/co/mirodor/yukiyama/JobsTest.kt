/*
 * Exercises the native methods the page calls through the bridge: storage, device info, sign-in,
 * images, browsers, clipboard, barcode reading, sharing, photo saving, analytics, billing and
 * pushes. Each test posts a JSON message with method and param. It then reads the answer from
 * host.answer or host.json, the recorded JavaScript in host.js, or the intents, dialogs and
 * permission requests logged in host.out. host.waitMs steps the clock, so a delay is pinned by one
 * wait just before it and one just after.
 */
package jp.co.mirodor.yukiyama

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import jp.co.mirodor.yukiyama.lib.SavePhotoLibraryTask
import jp.co.mirodor.yukiyama.start.AppHost
import jp.co.mirodor.yukiyama.start.JsRecorder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JsRecorder::class])
class JobsTest {

    /**
     * An 8×8 JPEG, small enough to serve as a downloadable photo.
     */
    private fun jpeg(): ByteArray {
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /**
     * Counts inserts into the primary external images collection, which is how a save to the
     * gallery shows up in the shadow content resolver.
     */
    private fun mediaInserts() = shadowOf(RuntimeEnvironment.getApplication().contentResolver).insertStatements
        .count { it.uri == MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) }

    @Test
    fun notificationPermissionPromptTwoSecondsAfterLaunch() {
        val host = AppHost().launch()
        // The prompt is absent at 1.9 s and present at 2.1 s, which pins its delay at about two
        // seconds after launch.
        host.waitMs(1900)
        assertTrue(host.out.none { it.contains("「通知の送信」") })
        host.waitMs(200)
        assertTrue(host.out.last().startsWith("dialog") && host.out.last().contains("「通知の送信」"))
        host.clickButton("positive")
        // Confirming the dialog requests POST_NOTIFICATIONS.
        assertTrue(host.out.last().contains("REQUEST_PERMISSIONS_NAMES=[android.permission.POST_NOTIFICATIONS]"))
    }

    @Test
    fun saveLoadAndDeviceInfo() {
        val host = AppHost().launch()
        host.post("""{"method":"save","param":{"key":"name","value":"yuki's"}}""")
        assertEquals("true", host.answer("save"))
        host.post("""{"method":"load","param":{"key":"name"}}""")
        // Strings come back inside single quotes with an apostrophe escaped as \', ready to be
        // inlined into JavaScript.
        assertEquals("'yuki\\'s'", host.answer("load"))
        host.post("""{"method":"load","param":{"key":"never"}}""")
        // A key that was never saved answers an empty quoted string rather than null.
        assertEquals("''", host.answer("load"))

        host.post("""{"method":"getDeviceInfo"}""")
        val first = host.json("getDeviceInfo")!!
        // device_token stays empty until the hybridlibs_data preferences hold one.
        assertEquals(listOf("8.3.8", "android", ""), listOf(first.getString("app_ver"), first.getString("platform"), first.getString("device_token")))
        host.app.getSharedPreferences("hybridlibs_data", Context.MODE_PRIVATE).edit().putString("device_token", "tok").commit()
        host.post("""{"method":"getDeviceInfo"}""")
        val second = host.json("getDeviceInfo")!!
        assertEquals("tok", second.getString("device_token"))
        // The uuid is the same on both calls and is 36 characters long, the length of a hyphenated
        // UUID string.
        assertEquals(first.getString("uuid"), second.getString("uuid"))
        assertEquals(36, first.getString("uuid").length)
    }

    @Test
    fun facebookAndGoogleSignInAndSignOut() {
        val host = AppHost().launch()
        host.post("""{"method":"socialLogin","param":{"type":1}}""")
        // type 1 starts the Facebook login fragment, and type 2 below starts Google sign-in.
        assertTrue(host.out.last().contains("{com.facebook.LoginFragment:Request="))
        host.result(Activity.RESULT_CANCELED)
        // A canceled result answers false.
        assertEquals("false", host.answer("socialLogin"))

        host.post("""{"method":"socialLogin","param":{"type":2}}""")
        assertTrue(host.out.last().contains("{config=Bundle[{config=com.google.android.gms.auth.api.signin.internal.SignInConfiguration"))
        host.result(Activity.RESULT_CANCELED)
        assertEquals(2, host.js.count { it == "window.hybridlibs._nativeCallback('socialLogin', false)" })

        // Sign-out answers true for each of types 1, 2 and 3.
        for (type in 1..3) host.post("""{"method":"socialLogout","param":{"type":$type}}""")
        assertEquals(3, host.js.count { it == "window.hybridlibs._nativeCallback('socialLogout', true)" })
    }

    @Test
    fun getImage() {
        val bytes = jpeg()
        TestServer { if (it == "/photo.jpg") 200 to bytes else 404 to ByteArray(0) }.use { server ->
            val host = AppHost().launch()
            host.post("""{"method":"getImage","param":{"options":{"url":"${server.url}/photo.jpg"}}}""")
            // A fetched image comes back as a base64 data URL, and a 404 answers an empty string.
            assertEquals("'data:image/jpeg;base64," + java.util.Base64.getEncoder().encodeToString(bytes) + "'", host.answer("getImage"))
            host.post("""{"method":"getImage","param":{"options":{"url":"${server.url}/missing.jpg"}}}""")
            assertEquals("''", host.answer("getImage"))
        }
    }

    @Test
    fun browsersMapsClipboardFinishAndBack() {
        val host = AppHost().launch()
        host.post("""{"method":"openBrowser","param":{"url":"https://example.com/a"}}""")
        // openBrowser sends a plain VIEW intent with new_window=true. openInlineBrowser opens a
        // Custom Tab, which the test recognises by its session extra.
        assertTrue(host.out.contains("activity android.intent.action.VIEW https://example.com/a {new_window=true}"))
        host.post("""{"method":"openInlineBrowser","param":{"url":"https://example.com/b"}}""")
        assertTrue(host.out.any { it.startsWith("activity android.intent.action.VIEW https://example.com/b") && it.contains("customtabs.extra.SESSION") })
        host.post("""{"method":"openMapApp","param":{"lat":36.5,"lon":138.25}}""")
        // The coordinates become a geo: URI in the order lat,lon.
        assertTrue(host.out.contains("activity android.intent.action.VIEW geo:36.5,138.25 {}"))

        host.post("""{"method":"copyToClipboard","param":{"message":"コピー"}}""")
        val clipboard = host.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("コピー", clipboard.primaryClip!!.getItemAt(0).text)

        host.backKey()
        // The back key is passed to the page as a callback.
        assertEquals("window.hybridlibs._androidBackKey()", host.js.last())
        host.post("""{"method":"moveTaskToBack"}""")
        assertTrue(host.out.contains("moved to back " + MainActivity::class.java.name))
        host.post("""{"method":"finish"}""")
        assertTrue(host.mainActivity.isFinishing)
    }

    @Test
    fun linksInThePage() {
        val host = AppHost().launch()
        // An ordinary https link leaves the app through a VIEW intent.
        host.link("https://example.com/news")
        assertEquals("activity android.intent.action.VIEW https://example.com/news {}", host.out.last())
        host.link("https://maps.gsi.go.jp/#15/36.69/137.86")
        // Links to maps.gsi.go.jp open in a Custom Tab and answer openInlineBrowser with true.
        assertTrue(host.out.any { it.startsWith("activity android.intent.action.VIEW https://maps.gsi.go.jp/") && it.contains("customtabs.extra.SESSION") })
        assertEquals("true", host.answer("openInlineBrowser"))
        host.link("file:///android_asset/www/index.html?page=home")
        // A link to the bundled asset page stays in the WebView and is loaded there.
        assertEquals("load file:///android_asset/www/index.html?page=home", host.out.last())
        // A page that opens a new window is also sent out as an external VIEW intent.
        host.window("https://example.com/popup")
        assertEquals("activity android.intent.action.VIEW https://example.com/popup {}", host.out.last())
    }

    @Test
    fun barcodeReaderPermissionAndResults() {
        val host = AppHost().launch()
        host.post("""{"method":"getBarcode","param":{"type":"qr","message":"m"}}""")
        // 2003 is the request code of the camera permission request.
        assertEquals(2003, shadowOf(host.mainActivity).lastRequestedPermission.requestCode)
        host.permission(false)
        // A denied camera permission shows an error dialog instead of opening the reader.
        assertTrue(host.out.last().contains("[エラー] カメラを起動できません"))
        host.post("""{"method":"getBarcode","param":{"type":"qr","message":"m"}}""")
        host.permission(true)
        assertTrue(host.out.any { it.startsWith("activity jp.co.mirodor.yukiyama.view.BarcodeReaderActivity  {message=m, type=qr}") })
        // Pressing the reader's button closes it and returns to MainActivity.
        host.top.findViewById<android.view.View>(R.id.button).performClick()
        host.settle()
        assertTrue(host.top is MainActivity)

        // A result with request code 1000 carries the reader's TYPE and VALUE extras into the
        // answer.
        shadowOf(host.mainActivity).callOnActivityResult(1000, Activity.RESULT_OK, Intent().putExtra("TYPE", "EAN_13").putExtra("VALUE", "4901234567894"))
        host.settle()
        assertEquals("""{"type":"EAN_13","value":"4901234567894"}""", host.answer("getBarcode"))
        shadowOf(host.mainActivity).callOnActivityResult(1000, Activity.RESULT_CANCELED, null)
        host.settle()
        // A canceled scan answers both fields as empty strings.
        assertEquals("""{"type":"","value":""}""", host.answer("getBarcode"))
    }

    @Test
    fun shareScreenSavesOrShares() {
        val host = AppHost().launch()
        val share = """{"method":"shareScreen","param":{"x":0,"y":0,"w":10,"h":10,"web_w":100}}"""
        host.post(share)
        // The chooser offers saving to the gallery first and sharing with another app second.
        assertTrue(host.out.last().contains("選択してください") && host.out.last().contains("items: ・ギャラリーへ保存 | ・アプリでシェアする"))
        host.clickItem(0)
        // Choosing item 0 inserts one image into the gallery.
        assertEquals(1, mediaInserts())
        assertEquals(2, host.js.count { it == "window.hybridlibs._nativeCallback('shareScreen', true)" })
        host.post(share)
        host.clickItem(1)
        // Choosing item 1 shares the screenshot through a FileProvider content URI whose name
        // starts with yukiyama_share_.
        assertTrue(host.out.last().startsWith("activity android.intent.action.SEND content://jp.co.mirodor.yukiyama.fileprovider/images/yukiyama_share_"))
    }

    @Test
    fun savePhotoLibrary() {
        val bytes = jpeg()
        TestServer { 200 to bytes }.use { server ->
            val host = AppHost().launch()
            host.post("""{"method":"savePhotoLibrary","param":{"data":{"image_url":"${server.url}/p.jpg"}}}""")
            host.waitMs(1000)
            assertEquals("true", host.answer("savePhotoLibrary"))
            assertEquals(1, mediaInserts())
            // Port 9 on localhost gives no download, so the save answers false.
            host.post("""{"method":"savePhotoLibrary","param":{"data":{"image_url":"http://127.0.0.1:9/none.jpg"}}}""")
            host.waitMs(1000)
            assertEquals("false", host.answer("savePhotoLibrary"))

            val task = SavePhotoLibraryTask(JSONObject("""{"img_url":"${server.url}/p.jpg"}"""), host.mainActivity.webView)
            // The task runs on a separate thread and is joined before settle lets the main thread
            // show its chooser.
            thread { task() }.join()
            host.settle()
            assertTrue(host.out.last().contains("選択してください"))
            host.clickItem(0)
            // Choosing item 0 adds a second gallery insert.
            assertEquals(2, mediaInserts())
            assertEquals(2, host.js.count { it == "window.hybridlibs._nativeCallback('savePhotoLibrary', true)" })
            thread { task() }.join()
            host.settle()
            host.clickItem(1)
            assertTrue(host.out.last().startsWith("activity android.intent.action.SEND content://jp.co.mirodor.yukiyama.fileprovider/images/"))
        }
    }

    @Test
    fun analyticsAndStoreReview() {
        val host = AppHost().launch()
        host.post("""{"method":"analyticsSetScreenName","param":{"screenName":"top","screenClass":"Top"}}""")
        host.post("""{"method":"analyticsLogEvent","param":{"eventName":"checkin","parameters":{"skiarea":"2"}}}""")
        assertEquals(listOf("true", "true"), listOf(host.answer("analyticsSetScreenName"), host.answer("analyticsLogEvent")))
        host.post("""{"method":"callStoreReview"}""")
        host.waitMs(1000)
        // Store review answers false in this test environment.
        assertEquals("false", host.answer("callStoreReview"))
    }

    @Test
    fun billingWithNoPlayStore() {
        val host = AppHost().launch()
        host.post("""{"method":"ready"}""")
        host.post("""{"method":"getProductsInfo","param":{"product_ids":["premium"]}}""")
        host.post("""{"method":"verifySubscription","param":{"product_id":"premium"}}""")
        host.post("""{"method":"purchaseProduct","param":{"product_id":"monthly"}}""")
        host.post("""{"method":"restorePurchases"}""")
        host.waitMs(1000)
        // Without the Play Store, the product query and the purchase fail and the subscription
        // check reports expired. Restore still answers true.
        assertFalse(host.json("getProductsInfo")!!.getBoolean("status"))
        assertEquals("expired", host.json("verifySubscription")!!.getString("result"))
        assertFalse(host.json("purchaseProduct")!!.getBoolean("status"))
        assertTrue(host.json("restorePurchases")!!.getBoolean("status"))
    }

    @Test
    fun pushAtLaunchAndWhileRunning() {
        val push = Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("launcher", "push").putExtra("push_data", """{"n":1}""")
        val host = AppHost().launch(push)
        host.waitMs(1900)
        // A push delivered in the launch intent reaches the page only after about two seconds.
        assertTrue(host.js.none { it.contains("_remotePushCallback") })
        host.waitMs(200)
        assertEquals("window.hybridlibs._remotePushCallback('android', 'inactive', {\"n\":1})", host.js.last())

        host.newIntent(Intent(push).putExtra("push_data", """{"n":2}"""))
        host.waitMs(400)
        // A push arriving while the app is running is delivered about half a second later, as
        // pinned by the waits of 0.4 s and 0.6 s.
        assertNotEquals("window.hybridlibs._remotePushCallback('android', 'inactive', {\"n\":2})", host.js.last())
        host.waitMs(200)
        assertEquals("window.hybridlibs._remotePushCallback('android', 'inactive', {\"n\":2})", host.js.last())
        host.newIntent(Intent(push).putExtra("launcher", "other").putExtra("push_data", """{"n":3}"""))
        host.waitMs(3000)
        // An intent whose launcher is not push is never passed to the page, even after three
        // seconds.
        assertTrue(host.js.none { it.contains("{\"n\":3}") })
    }
}
