/*
 * Robolectric tests that drive the app through AppHost as the page and the OS would. Each test
 * posts a page message, plays the system's part by answering the activities the app started with
 * results, and reads the page's reply from the javascript calls that the JsRecorder shadow keeps.
 * The Config line installs that shadow; without it, AppHost.js would have nothing to read. The
 * tests cover a social sign-in with and without a signed-in user, a picked image that carries an
 * EXIF rotation, and a QR code read from a picked image, each with a failing or cancelled case.
 */
package jp.co.mirodor.yukiyama

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import android.widget.ImageButton
import androidx.exifinterface.media.ExifInterface
import com.google.firebase.auth.FirebaseAuth
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import jp.co.mirodor.yukiyama.start.AppHost
import jp.co.mirodor.yukiyama.start.JsRecorder
import jp.co.mirodor.yukiyama.view.BarcodeReaderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JsRecorder::class])
class StubsTest {

    /**
     * Writes the bitmap at quality 100 to a new temp file, which then plays the picked file;
     * result() hands it back as the file Uri of the activity result.
     */
    private fun save(bitmap: Bitmap, format: Bitmap.CompressFormat): File {
        val file = File.createTempFile("picked", ".img")
        file.outputStream().use { bitmap.compress(format, 100, it) }
        return file
    }

    @Test
    fun twitterSignIn() {
        val host = AppHost().launch()
        // Type 3 is the sign-in that the app logs as twitter.com: with no one signed in, the page
        // gets false and the log names the missing service.
        host.post("""{"method":"socialLogin","param":{"type":3}}""")
        assertEquals("false", host.answer("socialLogin"))
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("No sign-in service for twitter.com") })

        FirebaseAuth.getInstance().signInForTest(mapOf("id" to 42, "name" to "yuki"))
        // With a test user signed in, the same message is answered with status true, the numeric
        // id 42 turned into the string "42", and empty email, token and secret.
        host.post("""{"method":"socialLogin","param":{"type":3}}""")
        assertEquals("""window.hybridlibs._nativeCallback('socialLogin', {"status":true,"id":"42","name":"yuki","email":"","token":"","authTokenSecret":""})""", host.js.last())
    }

    @Test
    fun imagePickerTurnsThePickedImage() {
        val host = AppHost().launch()
        // A 40 by 20 red JPEG whose EXIF orientation, set next, says to rotate it by 90 degrees.
        val picked = save(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }, Bitmap.CompressFormat.JPEG)
        ExifInterface(picked).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        host.post("""{"method":"imagePicker","param":{"options":{"size":500}}}""")
        // The pick goes out as an ACTION_PICK intent, which AppHost only reports; the result below
        // answers it.
        assertTrue(host.out.last().startsWith("activity android.intent.action.PICK"))
        host.result(Activity.RESULT_OK, picked)
        val answer = host.json("imagePicker")!!
        assertTrue(answer.getBoolean("status"))
        // The answer is a data URL, so stripping its prefix leaves the Base64 JPEG.
        val bytes = Base64.decode(answer.getString("data").removePrefix("data:image/jpeg;base64,"), Base64.DEFAULT)
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // Width 20 and height 40: the 40 by 20 picture comes back turned by the 90 degrees of its
        // EXIF tag.
        assertEquals(listOf(20, 40), listOf(image.width, image.height))

        host.post("""{"method":"imagePicker","param":{"options":{"size":500}}}""")
        // A file that holds text instead of an image is answered with status false alone.
        host.result(Activity.RESULT_OK, File.createTempFile("picked", ".txt").apply { writeText("no image") })
        assertEquals("""{"status":false}""", host.answer("imagePicker"))
    }

    @Test
    fun barcodeFromAPickedImage() {
        // Granted beforehand, so the test has no permission request to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val host = AppHost().launch()
        // getBarcode opens the app's own BarcodeReaderActivity, which AppHost runs on top of
        // MainActivity; its message extra is checked at the end.
        host.post("""{"method":"getBarcode","param":{"type":"qr","message":"読んでください"}}""")
        // A 300 by 300 QR image of a URL, drawn pixel by pixel from ZXing's bit matrix: a set bit
        // is black and every other pixel white.
        val matrix = QRCodeWriter().encode("https://example.com/ticket/7", BarcodeFormat.QR_CODE, 300, 300)
        val qr = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 300) qr.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)

        host.top.findViewById<ImageButton>(R.id.button_image).performClick()
        host.settle()
        // A cancelled pick gives the toast that the next assert expects.
        host.result(Activity.RESULT_CANCELED)
        assertTrue(host.out.contains("toast QRコードを認識できませんでした"))

        host.top.findViewById<ImageButton>(R.id.button_image).performClick()
        host.settle()
        // PNG keeps the code's sharp edges, which JPEG compression could blur.
        host.result(Activity.RESULT_OK, save(qr, Bitmap.CompressFormat.PNG))
        // The reader sends the type and the decoded value to the page, with each slash escaped as
        // \/.
        assertEquals("""window.hybridlibs._nativeCallback('getBarcode', {"type":"qr","value":"https:\/\/example.com\/ticket\/7"})""", host.js.last())
        // Once the reader finishes, AppHost removes it and MainActivity is on top again.
        assertTrue(host.top is MainActivity)
        assertTrue(host.out.any { it.startsWith("activity " + BarcodeReaderActivity::class.java.name) && it.contains("message=読んでください") })
    }
}
