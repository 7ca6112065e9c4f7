/*
 * Downloads the image named by img_url and decodes it to a Bitmap. If decoding fails, the page is
 * told savePhotoLibrary returned false. On success, the work moves to the web view's handler,
 * where a two-item dialog offers saving to the gallery or sharing. Below Android 10, saving may
 * first need the write-storage permission, so the request is parked on the web view. Sharing
 * writes a JPEG to the cache and sends it through FileProvider. invoke does network I/O, so it
 * must run off the main thread.
 */
package jp.co.mirodor.yukiyama.lib

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.co.mirodor.yukiyama.MainActivity
import org.json.JSONObject

internal class SavePhotoLibraryTask(val params: JSONObject, val hybridWebView: HybridWebView): () -> Unit {
  override fun invoke() {
    // getString throws a JSONException if the key is missing.
    var photoUrl = params.getString("img_url")
    // 画像をダウンロード
    val url = URL(photoUrl)
    val conn = url.openConnection() as HttpURLConnection
    conn.setDoInput(true)
    conn.connect()
    val input = conn.getInputStream()
    // decodeStream returns null for undecodable data; the page is then told the save failed.
    val bmp: Bitmap? = input.use { BitmapFactory.decodeStream(it) }
    // The stream has already been closed by use, so only the connection is released here.
    conn.disconnect()
    if (bmp == null) {
      hybridWebView.responseBool("savePhotoLibrary", false)
      return
    }

    // UIスレッドに戻って画像の保存ダイアログ処理
    hybridWebView.handler.post {
      // ファイル名生成
      var date:String = SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPANESE).format(Date())
      var fileName:String = "yukiyama_share_" + date + ".jpg"

      // セレクトダイアログ表示
      var items = arrayOf<CharSequence>("・ギャラリーへ保存", "・アプリでシェアする")
      // This throws a NullPointerException if no main activity is set.
      var activity: Activity = hybridWebView.sys.app.main!!

      // which is the index into items: 0 saves to the gallery, and any other value shares.
      AlertDialog.Builder(activity).setTitle("選択してください").setItems(items) {dialog, which->
        if(which == 0) {
          // ギャラリーに保存
          // Android10以上
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //外部ストレージは許可を求めない
            hybridWebView.saveBitmap(bmp, fileName, false)

          }else if(ContextCompat.checkSelfPermission(activity,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // 許可ダイアログ再表示のためデータ退避
            hybridWebView.save_image = bmp
            // The bitmap, name and mode are kept so the save can continue once the permission
            // result arrives. The request code identifies it there.
            hybridWebView.save_file_name = fileName
            hybridWebView.save_image_is_share = false

            // 許可ダイアログ表示
            ActivityCompat.requestPermissions(activity,
              arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
              MainActivity.REQUEST_CODE_WRITE_EXTERNAL_STORAGE)
          }else{
            hybridWebView.saveBitmap(bmp, fileName, false)
          }


        }else{
          // アプリでシェアする
          // イメージをキャッシュファイルに保存
          var path:File = File(hybridWebView.sys.app.cacheDir, "images")
          // The result of mkdirs is ignored, since it returns false when the folder already
          // exists.
          path.mkdirs()
          val image = File(path, fileName)
          val stream = FileOutputStream(image.absolutePath)
          // This writes a JPEG at quality 80.
          bmp.compress(Bitmap.CompressFormat.JPEG, 80, stream)
          stream.close()

          // キャッシュファイルをシェア
          val providerName = hybridWebView.sys.app.getPackageName() + ".fileprovider"
          val photoUri = FileProvider.getUriForFile(
            hybridWebView.sys.app,
            providerName,
            image
          )
          val intent = Intent().apply{
            action = Intent.ACTION_SEND
            // This lets the receiving app read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            setDataAndType(photoUri, hybridWebView.sys.app.getContentResolver().getType(photoUri))
            putExtra(Intent.EXTRA_STREAM, photoUri)
            putExtra(Intent.EXTRA_TEXT, "画像をシェア")
          }

          // シェアのアクティビティ開始
          hybridWebView.sys.app.main?.startActivity(intent)
        }
      }.show()

    }
  }
}
