/*
 * Reads a barcode either live from the camera view or from a gallery image picked with
 * ImagePicker, and decodes gallery images with ZXing. Either path turns a non-empty result into
 * JSON holding the caller's "type" extra and the decoded text, sends it through
 * responseJson("getBarcode", …) on the main web view, then finishes the activity. The camera view
 * must be resumed and paused along with the activity's lifecycle.
 */
package jp.co.mirodor.yukiyama.view

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.ResultPoint
import com.google.zxing.common.HybridBinarizer
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CompoundBarcodeView

import java.io.File

import jp.co.mirodor.yukiyama.R
import jp.co.mirodor.yukiyama.lib.BaseActivity
import jp.co.mirodor.yukiyama.lib.log

import org.json.JSONObject

class BarcodeReaderActivity : BaseActivity() {

    companion object {
        private const val READ_REQUEST_CODE = 42
    }

    /** バーコード読み取りビュー   */
    private var mBarcodeView: CompoundBarcodeView? = null
    /**
     * Taken from the "type" extra and put unchanged into every result JSON.
     */
    private var type = ""
    /**
     * Taken from the "message" extra; it replaces the default prompt text only when it is not
     * empty.
     */
    private var message = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code_read_in_view)

        try {
            // intentからパラメータ取得
            type = intent.getStringExtra("type").orEmpty()
            message = intent.getStringExtra("message").orEmpty()
        }
        catch (e:Exception) {
            log.e(e)
        }
        var textView = findViewById<TextView>(R.id.textView)


        if (message.length > 0) {
            textView.text = message
        }
        else
        {
            textView.text = "この枠内にバーコードを表示して下さい"
        }

        // 戻るボタン
        findViewById<ImageButton>(R.id.button).setOnClickListener {
            finish()
        }
        // 画像取得ボタン
        findViewById<ImageButton>(R.id.button_image).setOnClickListener {
            // The picked image comes back in onActivityResult under ImagePicker.REQUEST_CODE, not
            // READ_REQUEST_CODE.
            ImagePicker.with(this)
                .compress(1024)//Final image size will be less than 1 MB(Optional)
                .maxResultSize(1000, 1000)//Final image resolution will be less than 1000 x 1000(Optional)
                .galleryOnly()
                .start()
        }

        // 読み込み先のViewIDの取得
        mBarcodeView = findViewById<CompoundBarcodeView>(R.id.barcodeView)

        // 結果を読み取るコールバック設定
        mBarcodeView?.decodeSingle(object: BarcodeCallback {
            // decodeSingle delivers at most one result per decode call, so the activity finishes
            // on the first non-empty read.
            override fun barcodeResult(result: BarcodeResult) {
                // バーコードを読み取り完了したときに呼び出されるメソッド
                if (result.text.length > 0) {
                    // 成功
                    var data = JSONObject()
                    data.put("type",type)
                    data.put("value",result.text)
                    // For example, type "member" and code "4901234567894" send
                    // {"type":"member","value":"4901234567894"}.
                    sys.app.main?.webView?.responseJson("getBarcode",data)
                    // 戻る
                    finish()
                }
            }

            override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
            }

        })

        // ステータステキスト
        mBarcodeView?.setStatusText("　")
    }

    override fun onResume() {
        super.onResume()
        // Starts the camera preview and scanning again after the activity returns to the
        // foreground.
        mBarcodeView?.resume()
    }

    override fun onPause() {
        super.onPause()
        mBarcodeView?.pause()
    }

    override fun onDestroy() {
        // 終了時の処理
        if (null != mBarcodeView) {
            // Pauses the camera before the reference is dropped, so the view does not keep
            // scanning after the activity ends.
            mBarcodeView!!.pause()
            mBarcodeView = null
        }
        super.onDestroy()
    }

    override fun initView() {
        super.initView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == ImagePicker.REQUEST_CODE) {
            try {

                // A cancelled pick, a result without a file path or an image without a code throws
                // here, so it ends in the catch below and shows the toast.
                val f = File(data!!.data!!.path!!)
                var b: Bitmap = BitmapFactory.decodeByteArray(
                    f.readBytes(), 0, f.readBytes().size)
                // readQrcode rethrows any decode failure, so that failure also ends in the catch
                // below.
                readQrcode(b)
            }
            catch(e:Exception) {
                log.e(e)
                Toast.makeText(
                    this,
                    "QRコードを認識できませんでした",
                    Toast.LENGTH_LONG
                )
                    .show()
            }
        }

    }

    fun readQrcode(bitmap :Bitmap)
    {
        var w = bitmap.width
        var h = bitmap.height
        // Holds one packed ARGB int per pixel with a row stride of w, so a 1000×800 image needs
        // 800000 entries.
        var pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        try {
            //QRコード データを読み取るオブジェクトを取得
            val m_source: LuminanceSource =
                RGBLuminanceSource(w, h, pixels)
            // HybridBinarizer turns the luminance values into black and white bits, judging each
            // block against the brightness of its surroundings.
            val m_bitmap =
                BinaryBitmap(HybridBinarizer(m_source))
            // QRコード データを読み取り
            val result: Result = MultiFormatReader().decode(m_bitmap)
            // 成功
            if (result.getText().length > 0) {
                // 成功
                var data = JSONObject()
                data.put("type", type)
                data.put("value", result.getText())
                sys.app.main?.webView?.responseJson("getBarcode", data)
                // 戻る
                finish()

            }
        }
        catch(e:Exception) {
            log.e(e)
            // The exception is rethrown after logging, so onActivityResult shows the failure
            // toast.
            throw e
        }
    }
}
