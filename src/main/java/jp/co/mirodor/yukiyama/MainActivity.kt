/*
 * Hosts a single HybridWebView that loads the bundled asset page and connects native features to
 * that page, sending each outcome back through the webView.response* calls. Deep-link URIs and
 * push payloads arriving at launch (initView) or later (onNewIntent) are held and delivered after
 * timed delays, so the page has time to load first. Facebook, Google and Twitter logins each end
 * in either a "socialLogin" JSON response or socialLoginCallbackError. Permission results and
 * activity results are sent on to location, gallery, barcode-scanner and image-picker responses.
 * initView assigns the lateinit fields webView, callbackManager and googleSignInClient, so the
 * other handlers depend on it having run first.
 */
package jp.co.mirodor.yukiyama

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.messaging.FirebaseMessaging

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

import jp.co.mirodor.yukiyama.lib.BaseActivity
import jp.co.mirodor.yukiyama.lib.HybridWebView
import jp.co.mirodor.yukiyama.lib.log

import org.json.JSONObject

class MainActivity : BaseActivity() {

    lateinit var firebaseAnalytics : FirebaseAnalytics
    /**
     * The property already produces a JVM getter named getFirebaseAnalytics, so this explicit
     * function would clash with it; JvmName renames the function to "analytics" on the JVM, while
     * Kotlin callers still call getFirebaseAnalytics().
     */
    @JvmName("analytics") fun getFirebaseAnalytics() = firebaseAnalytics
    lateinit var webView : HybridWebView
    var debugView: TextView? = null
    /**
     * Set to this activity in initView and registered with the app object through setMain;
     * checkNotificationPermission later reads it back with getMain() to use as the dialog context.
     */
    private lateinit var self: MainActivity
    private lateinit var callbackManager: CallbackManager
    private lateinit var googleSignInClient: GoogleSignInClient

    /**
     * Holds a pending deep-link URI string. Every appSchemeExec call clears it back to "", so each
     * URI is tried at most once.
     */
    private var appSchemeUriStr : String = ""
    private var imageView: ImageView? = null

    /**
     * Request codes that onRequestPermissionsResult and onActivityResult use to tell callbacks
     * apart. In this class, only REQUEST_CODE_SIGN_IN and REQUEST_CODE_BACKGROUND_LOCATION are
     * passed to a request.
     */
    companion object {
        const val REQUEST_CODE_SIGN_IN = 2001
        const val REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 2002
        const val REQUEST_CAMERA = 2003
        const val REQUEST_CODE_ACCESS_FINE_LOCATION = 2000
        const val REQUEST_CODE_BACKGROUND_LOCATION = 2004
    }

    override fun onStart() {
        super.onStart()
    }
    override fun onResume() {
        super.onResume()
    }
    override fun onPause() {
        super.onPause()
    }
    override fun onStop(){
        super.onStop()
    }
    override fun onRestart(){
        super.onRestart();
    }
    override fun onDestroy() {
        // 位置情報も取得停止
        sys.stopAllLocation()
        super.onDestroy()
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        try {
            if( intent != null ) {
                try {
                    // If the intent has no data, toString() on null gives the string "null".
                    // Uri.parse("null") has no scheme, so appSchemeExec returns false and the code
                    // goes on to the push check.
                    appSchemeUriStr = intent.getDataString().toString()
                    // A URI that was handled ends the method here, so one intent never triggers
                    // both a scheme response and a push response.
                    if( appSchemeExec() ) {
                        //appSchemeExecがtrueの場合pushはスキップ
                        return
                    }
                } catch (e: Exception) {
                    log.e( e )
                }
            }

            val launcher = intent?.getStringExtra("launcher")
            val push_data = intent?.getStringExtra("push_data")

            if(launcher != null && launcher == "push" && push_data != null) {
                // Choosing the delay: when the foreground response has already reached JS, the
                // push goes out after 500 ms. Otherwise it waits 2500 ms during a forced reload,
                // and 500 ms when there is no forced reload.
                if (sys.is_foreground_finish() == true) {

                    // フォアグランドでレスポンスが既にJSに返っている場合は普通にレスポンスを返す
                    handler.postDelayed(
                        {
                            pushAction(push_data)
                        },
                        500
                    );

                } else {

                    // フォアグランドからレスポンスがまだJSに返っていない場合
                    // 強制リロード中なら待機時間を長くする

                    if(webView.isForceReload()) {
                        handler.postDelayed(
                            {
                                pushAction(push_data)
                            },
                            2500
                        );
                    } else {
                        handler.postDelayed(
                            {
                                pushAction(push_data)
                            },
                            500
                        );
                    }

                }
            }
        } catch (e: Exception) {
            log.e( e )
        }

    }

    /**
     * App Scheme処理
     */
    private fun appScheme() {

        // フォアでレスポンスが返っていなければapp scheme受け取りを一定間隔づつ行う
        if( sys.is_roaded() == true ) {
            Handler().postDelayed(
                {
                    appSchemeExec()
                },
                1500
            );
        } else {
            Handler().postDelayed(
                {
                    appScheme()
                },
                3000
            );
        }
    }

    private fun appSchemeExec(): Boolean {
        try {
            val uri = Uri.parse(appSchemeUriStr)
            val scheme = uri.scheme.toString()
            val host = uri.host.toString()

            // ユーザースキーマの場合
            if( scheme == "biz.yukiyama.app" && host == "user" ) {
                val user_id = uri.getQueryParameter("id").orEmpty()
                val query = uri.query.toString()

                if( user_id.length > 0 ) {
                    webView.responseScheme( appSchemeUriStr, scheme, host, query )
                    appSchemeUriStr = ""
                    return true
                }
            } else if( scheme == "biz.yukiyama.app"  ) {
                val query = uri.query.toString()
                webView.responseScheme( appSchemeUriStr, scheme, host, query )
                appSchemeUriStr = ""
                return true
            }
        } catch (e: Exception) {
            log.e( e )
        }

        // Reached on failure, on a scheme mismatch, or on a user link without an id; the pending
        // URI is discarded in all of these cases.
        appSchemeUriStr = ""
        return false
    }

    /**
     * プッシュレスポンス
     * @param push_data
     */
    private fun pushAction(push_data: String) {
        webView.responsePush( push_data )
    }

    override fun initView() {
        super.initView()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // These foreground flags are set before the page loads; onNewIntent later reads
        // is_foreground_finish to pick the push delay.
        sys.set_foreground( true )
        sys.set_foreground_finish( true )
        self = this
        sys.getApp().setMain( self )

        // Debug
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)

        // WebView
        webView = HybridWebView( con )
        webView.layoutParams = ViewGroup.LayoutParams(mp, mp)
        base.addView(webView)
        // The page is loaded before any deep link or push is delivered. The delays below give it
        // time to become ready.
        webView.loadUrl("file:///android_asset/www/index.html")

        // App Scheme処理
        try {
            // A launch deep link waits 1000 ms and is then handed to appScheme, which keeps
            // polling until the page reports that it has loaded.
            val uriStr = intent.getDataString()
            if (uriStr != null) {

                Handler().postDelayed(
                    {
                        appSchemeUriStr = uriStr.toString()
                        appScheme()
                    },
                    1000
                );

            }
        } catch (e: Exception) {
            log.e( e )
        }

        // プッシュ処理
        try {
            // A push payload at launch is delivered after a fixed 2000 ms, with no check of page
            // readiness.
            val launcher = intent.getStringExtra("launcher")
            val push_data = intent.getStringExtra("push_data")
            if(launcher != null && launcher == "push" && push_data != null) {
                Handler().postDelayed(
                    {
                        pushAction(push_data)
                    },
                    2000
                );
            }
        } catch (e: Exception) {
            log.e( e )
        }

        // Get Push Token
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    log.e( ">>>token " + "getInstanceId failed" + task.exception )
                    return@OnCompleteListener
                }
                // Get token
                val token = task.result

                // Save Push Token
                val sp = sys.getApp().getSharedPreferences("hybridlibs_data", Context.MODE_PRIVATE)
                val editor = sp.edit()
                editor.putString("device_token", token )
                editor.apply()
            })

        // Facebookログイン処理
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager, object :
            FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {

                // facebook token
                loginResult.accessToken.token

                // facebook expirationDate
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE)
                val expirationDate = simpleDateFormat.format(loginResult.accessToken.expires)

                getFacebookUserData( loginResult.accessToken, expirationDate )
            }
            override fun onCancel() {
                socialLoginCallbackError()
            }
            override fun onError(exception: FacebookException) {
                socialLoginCallbackError()
            }
        })

        // Requesting the ID token with the web client id is what lets googleLoginResult read
        // getIdToken; requestEmail makes getEmail available.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        // Google Play開発者サービスが使えるか確認する
        var api = GoogleApiAvailability.getInstance()
        // The availability status is passed on unconditionally; the library decides, based on that
        // status, whether to show a resolution dialog with request code 10001.
        var result = api.isGooglePlayServicesAvailable(this)
        api.showErrorDialogFragment(this, result, 10001)

        // プッシュの通知許可（Android13対応）
        handler.postDelayed(
            {
                checkNotificationPermission()
            },
            2000
        )
    }


    /**
     * The builder is created when the activity is constructed and reused; twitterLogin adds its
     * parameter and calls build() on every login.
     */
    val twitter_provider = OAuthProvider.newBuilder("twitter.com")

    /**
     * 通知許可処理
     * ※Android 13
     */
    private fun checkNotificationPermission(){
        //Android 13以上（API 33以上）かどうか
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            //なにもしない
            return
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // 許可されている
        } else {
            //AlertDialog出す
            val alertDialog = AlertDialog.Builder(sys.getApp().getMain()!!)
            alertDialog.setMessage(
                "yukiyamaアプリの機能を全て動作させるために、「通知の送信」を許可してください。\n" +
                        "（アプリ内の設定機能で通知の個別オン／オフが出来ます）"
            )
                .setPositiveButton("OK") { _, _ ->
                    //許可ボタン押した時の処理
                    requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            alertDialog.create()
            alertDialog.show()
        }
    }

    /**
     * 通知許可リクエストランチャ
     */
    private val requestNotificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
    }

    /**
     * 許可リクエスト結果
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults )

        when (requestCode) {
            // Location mode 0 means a one-time getLocation request, and any other mode means
            // continuous watching. The same split decides which success or error response is sent.
            REQUEST_CODE_ACCESS_FINE_LOCATION -> {
                // 位置情報 許可
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if( webView.getLocationMode() == 0 ) {
                        // 許可した場合 getLocationから再要求
                        webView.getLocationExec()
                    } else {
                        // 許可した場合
                        webView.startWatchLocationExec()

                        // バックグランド許可
                        if (ActivityCompat.checkSelfPermission(
                                this,
                                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {

                            //AlertDialog出す
                            val alertDialog = AlertDialog.Builder(
                                this
                            )
                            alertDialog.setMessage(
                                "yukiyamaは滑走データ記録を可能にするために、アプリがバックグラウンドの場合も位置情報を収集します。\n\n" +
                                        "位置情報の権限を「常に許可」に設定してください。"
                            )
                                .setPositiveButton("OK") { _, _ ->
                                    //許可ボタン押した時の処理
                                    webView.setLocationMode(1)
                                    ActivityCompat.requestPermissions(
                                        this,
                                        arrayOf(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                                        REQUEST_CODE_BACKGROUND_LOCATION
                                    )
                                }
                            alertDialog.create()
                            alertDialog.show()

                        } else {

                            webView.checkIgnoringBatteryOptimizations()

                        }
                    }

                } else {
                    // 拒否した場合 getLocationErrorレスポンス
                    if( webView.getLocationMode() == 0 ) {
                        webView.getLocationError()
                    } else {
                        webView.startWatchLocationError()
                    }
                }
            }
            REQUEST_CODE_BACKGROUND_LOCATION -> {
                webView.checkIgnoringBatteryOptimizations()
            }
            REQUEST_CODE_WRITE_EXTERNAL_STORAGE -> {
                // An empty grantResults array, which can happen when the request is interrupted,
                // is treated as a denial.
                if( grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    // Saving is done by the webView only after storage access is granted; on
                    // denial the pending save is cancelled and an error dialog is shown.
                    webView.saveGallery()
                } else {
                    webView.cancelSaveGallery()
                    var ad = AlertDialog.Builder(this);
                    ad.setTitle("エラー");
                    ad.setMessage("画像を保存できません");
                    ad.setPositiveButton("OK") { dialog, which ->
                    }
                    ad.show();
                }
            }
            REQUEST_CAMERA -> {
                if( grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    // The barcode reader starts only with camera access. Its result comes back
                    // through onActivityResult with HybridWebView.REQUEST_CODE_SCANNER.
                    webView.startBarcodeReader()
                } else {
                    var ad = AlertDialog.Builder(this);
                    ad.setTitle("エラー");
                    ad.setMessage("カメラを起動できません\nアプリケーションの設定で許可して下さい");
                    ad.setPositiveButton("OK") { dialog, which ->
                    }
                    ad.show();
                }
            }
            else -> {

            }
        }

    }

    /**
     * Facebookログイン情報取得
     * @param accessToken
     * @param expirationDate
     */
    fun getFacebookUserData( accessToken:AccessToken, expirationDate:String ) {
        val req = GraphRequest.newMeRequest(
            accessToken
        ) { data, response ->
            if (response?.error != null) {
                socialLoginCallbackError()
            } else if (data != null){

                // responce
                val result = JSONObject()
                result.put( "status", true )

                // facebook data
                result.put(
                    "id",
                    data.getString("id")
                )

                try {
                    result.put(
                        "email",
                        data.getString("email")
                    )
                } catch (e: Exception) {
                }

                try {
                    result.put(
                        "name",
                        data.getString("name")
                    )
                } catch (e: Exception) {
                }

                // facebook token
                try {
                    result.put( "token", accessToken.token
                    )
                } catch (e: Exception) {
                }

                // facebook expirationDate
                try {
                    result.put( "expirationDate", expirationDate
                    )
                } catch (e: Exception) {
                }

                webView.responseJson( "socialLogin", result )
            }
        }

        // Of the requested fields, only id, email and name are read in the callback.
        var parameters = Bundle()
        parameters.putString("fields", "id,email,name,verified,last_name,first_name,middle_name")
        req.parameters = parameters
        req.executeAsync()
    }


    /**
     * Googleログイン実行
     */
    fun googleLogin() {

        // Logout
        googleLogout()

        // Login Request
        val signInIntent = googleSignInClient.signInIntent
        startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN )

    }

    /**
     * Googleログアウト実行
     */
    fun googleLogout(){
        // Failures from revokeAccess are ignored, so logging out never blocks a new login.
        try {
            googleSignInClient.revokeAccess()
        } catch (e: Exception) {
        }

    }

    /**
     * Googleログイン結果取得
     * @param requestCode
     * @param resultCode
     * @param data
     */
    private fun googleLoginResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            val task = Auth.GoogleSignInApi.getSignInResultFromIntent(data!!)!!

            if (task.isSuccess && task.signInAccount != null) {

                // responce
                val result = JSONObject()
                result.put("status", true)

                // user info
                result.put("id", task.signInAccount?.getId())
                result.put("email", task.signInAccount?.getEmail())
                result.put("name", task.signInAccount?.getDisplayName())
                // The ID token requested in initView goes in the "token" field, which the page
                // uses for its callback.
                result.put("token", task.signInAccount?.getIdToken()) // call back用

                webView.responseJson("socialLogin", result)

            } else {
                socialLoginCallbackError()
            }
        } catch (e: Exception) {
            log.e( e )
            socialLoginCallbackError()
        }
    }

    /**
     * Twitterログイン実行
     */
    fun twitterLogin() {
        twitter_provider.addCustomParameter("force_login", "false"); //強制ログインしない
        val firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance()
        firebaseAuth.signOut()

        val task_tw = firebaseAuth.startActivityForSignInWithProvider(this, twitter_provider.build())
        task_tw
            .addOnSuccessListener {

                //twitter
                if(it.additionalUserInfo != null){

                    // responce
                    val result = JSONObject()
                    result.put("status", true)

                    // user info
                    result.put("id", it.additionalUserInfo!!.profile!!.get("id").toString())
                    result.put("name", it.additionalUserInfo!!.profile!!.get("name").toString())

                    // Twitterはメール、トークン、シークレット無し
                    result.put("email", "")
                    result.put("token", "") // call back用
                    result.put("authTokenSecret", "")

                    webView.responseJson("socialLogin", result)
                }

            }
            .addOnFailureListener {
                log.e( it.localizedMessage )
                socialLoginCallbackError()
            }
    }

    /**
     * ソーシャルログインエラー処理
     */
    fun socialLoginCallbackError() {
        // error
        webView.responseBool( "socialLogin", false)
    }



    /**
     * Activity結果取得
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to the Facebook callback manager first, whatever the request code; the
        // Facebook login flow needs this to finish.
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)

        if(requestCode == REQUEST_CODE_SIGN_IN ) {
            // ログイン結果取得
            googleLoginResult(requestCode, resultCode, data)
        } else if( requestCode == HybridWebView.REQUEST_CODE_SCANNER) {

            // バーコードリーダー処理
            val format = data?.extras?.getString("TYPE")
            val code = data?.extras?.getString("VALUE")

            // A scan that is cancelled or incomplete still sends a "getBarcode" response, with
            // empty type and value.
            if( format != null && format.length > 0 && code != null && code.length > 0  ) {
                // レスポンス
                val res = JSONObject()
                res.put( "type", format )
                res.put( "value", code )

                webView.responseJson( "getBarcode", res )

            } else {

                // レスポンス
                val res = JSONObject()
                res.put( "type", "" )
                res.put( "value", "" )

                webView.responseJson( "getBarcode", res )

            }

        } else if( requestCode == ImagePicker.REQUEST_CODE ) {
            // 画像取り込み処理

            try {
                // The URI's path is used as a file path, so this only works for URIs that point at
                // a file on disk. A null intent or URI throws, and the catch reports status false.
                val path = data?.getData()?.getPath()!!
                val file = File(path)
                val exif = ExifInterface(file)
                // A missing tag defaults to 1 (ORIENTATION_NORMAL). Only the 90, 180 and 270
                // rotations are corrected; flipped orientations pass through unchanged.
                val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
                var bitmap = BitmapFactory.decodeByteArray(file.readBytes(), 0, file.readBytes().size)

                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> {
                        bitmap = rotateImage(bitmap, 90f)
                    }

                    ExifInterface.ORIENTATION_ROTATE_180 -> {
                        bitmap = rotateImage(bitmap, 180f)
                    }

                    ExifInterface.ORIENTATION_ROTATE_270 -> {
                        bitmap = rotateImage(bitmap, 270f)
                    }
                }

                val byteArrayOutputStream = ByteArrayOutputStream()
                // Output is always JPEG at quality 80, sent as a data URL. lat and lon are always
                // 0 here.
                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
                val b64 = "data:image/jpeg;base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP)

                var json = JSONObject()
                json.put( "status", true )
                json.put( "lat", 0 )
                json.put( "lon", 0 )
                json.put( "type", "jpeg" )
                json.put( "data", b64 )

                // BASE64返却
                webView.responseJson( "imagePicker", json )

            } catch (e: Exception) {
                log.e( e )
                // Any failure in decoding, rotating or encoding sends only status false to
                // "imagePicker".
                webView.responseJson( "imagePicker", JSONObject().put( "status", false ) )
            }

        }
    }

    /**
     * 画像クルクル回す処理
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        val result = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        source.recycle()
        return result
    }

    /**
     * キーボード処理
     * @param keyCode
     * @param event
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is always consumed and handed to the page, which decides what to do; the system
        // never finishes the activity on back. Every other key gets the default handling.
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // back
                if( webView != null ) {
                    webView.responseBackKey()
                }
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

}
