/*
 * A WebView that hosts the bundled HTML front end and bridges it to native features. The page
 * posts JSON text naming a method and its param object to the interface registered as
 * androidPlugin; postMessage dispatches it to a method here, and results go back as javascript:
 * URLs that call window.hybridlibs callbacks, posted through handler. During a check-in, location
 * fixes are filtered, appended as CSV lines to a per-check-in file under gps_log, batched to the
 * page, and uploaded from worker threads at most every 30 seconds; a byte offset saved in
 * preferences marks how much the server has accepted. The same state drives auto checkout, which
 * happens when the last three kept fixes lie outside the area rectangle or the check-in limit has
 * passed. Elevation is read from downloaded zoom-14 PNG tiles, and subscriptions go through a Play
 * Billing client that is built when the page calls ready.
 */
package jp.co.mirodor.yukiyama.lib

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.github.dhaval2404.imagepicker.ImagePicker
import com.github.kittinunf.fuel.httpGet
import com.google.android.play.core.review.ReviewManagerFactory

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import jp.co.mirodor.yukiyama.MainActivity
import jp.co.mirodor.yukiyama.common.AppEnterListener
import jp.co.mirodor.yukiyama.common.ComLib
import jp.co.mirodor.yukiyama.common.LocationUpdateListener
import jp.co.mirodor.yukiyama.common.SystemController
import jp.co.mirodor.yukiyama.view.BarcodeReaderActivity

import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements LocationUpdateListener so the controller delivers fixes and failures to
 * locationUpdate and locationError. It implements AppEnterListener so the app's background and
 * foreground transitions reach enterBackground and enterForeground. Only a Context constructor
 * exists, and it wires settings, clients and the bridge in one place.
 */
class HybridWebView : WebView, LocationUpdateListener, AppEnterListener {

    companion object {
        const val REQUEST_CODE_SCANNER = 1000
        const val REQUEST_CODE_BARCODE_READER = 1001
    }

    /**
     * Assigned to this in the constructor so that anonymous Runnables and the inner classes name
     * the view explicitly; being lateinit, it must not be read before the constructor body has
     * run.
     */
    private lateinit var self: HybridWebView;
    /**
     * Set by ready() once the page reports it is loaded; enterForeground only considers the
     * 30-minute forced reload after this is true.
     */
    var is_ready = false;

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructed the view. Every loadUrl back to the page is posted here, including calls
     * triggered from the bridge thread, the location callbacks and the upload threads.
     */
    internal val handler = Handler();

    /**
     * Shared controller that supplies the application object and main activity, keeps the
     * foreground flags, and starts or stops location updates for this listener.
     */
    internal var sys = SystemController.getInstance()

    /**
     * -1 means idle, 0 means a one-shot fix for getLocation, and 1 means continuous tracking for
     * startWatchLocation. locationUpdate and locationError branch on it, and it is set before each
     * permission request as well as before updates start.
     */
    var locationMode = -1
    /**
     * Explicit accessors published to Java callers under the JVM name locationMode.
     */
    @JvmName("locationMode") fun getLocationMode() = locationMode
    @JvmName("locationMode") fun setLocationMode(mode: Int) { locationMode = mode }

    /**
     * Enables a hardware layer, registers this view for app enter/leave events, configures
     * WebSettings, then installs the two clients and the bridge. Pages loaded after this
     * constructor see the bridge as window.androidPlugin.
     */
    constructor(context: Context) : super(context) {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        self = this;

        // From here on, every background or foreground transition of the app calls enterBackground
        // or enterForeground on this instance.
        sys.getApp().setAppEnterListener(this)

        val ws = settings
        // JavaScript is required, since all traffic between page and native code runs through
        // window.androidPlugin.postMessage and javascript: callbacks.
        ws.javaScriptEnabled = true
        ws.setSupportZoom(true)
        ws.builtInZoomControls = true
        ws.displayZoomControls = false
        ws.loadWithOverviewMode = true
        ws.useWideViewPort = true
        ws.domStorageEnabled = true
        ws.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        ws.allowFileAccess = true
        ws.allowContentAccess = true
        ws.allowFileAccessFromFileURLs = true
        ws.allowUniversalAccessFromFileURLs = true
        ws.cacheMode = WebSettings.LOAD_NO_CACHE
        // With multiple windows enabled, target=_blank links and window.open reach
        // MyWebChromeClient.onCreateWindow, which hands them to an external app instead of opening
        // a window.
        ws.setSupportMultipleWindows(true)
        ws.saveFormData = true
        ws.savePassword = true
        ws.pluginState = WebSettings.PluginState.ON
        webViewClient = MyWebViewClient()
        webChromeClient = MyWebChromeClient()

        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        // Registers MyJavaScriptInterface under the name androidPlugin. Its postMessage is called
        // on a WebView background thread, not on the thread that owns handler.
        addJavascriptInterface(MyJavaScriptInterface(), "androidPlugin")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    /**
     * Clears both foreground flags, records the time that isForceReload measures from, and then
     * notifies the page through _enterBackgroundCallback.
     */
    override fun enterBackground() {
        sys.set_foreground(false)
        sys.set_foreground_finish(false)
        try {


            // Wall-clock milliseconds at the moment of backgrounding; isForceReload subtracts this
            // from the current time.
            enter_background_time = System.currentTimeMillis()

            // Posted rather than called directly so that loadUrl runs on the handler's thread.
            handler.post(object : Runnable {
                override fun run() {
                    self.loadUrl("javascript:window.hybridlibs._enterBackgroundCallback();")
                }
            })

        } catch (e: Exception) {
            log.e(e)
        }
    }

    /**
     * Returns true when more than 30 minutes have passed since enterBackground. 30*60*1000 is
     * 1,800,000 ms, so a return after 1,800,001 ms forces a reload. If the app was never
     * backgrounded the stored time is 0, the difference is the whole clock value, and the result
     * is also true.
     */
    fun isForceReload(): Boolean {
        val now = System.currentTimeMillis()
        val diff = now - self.enter_background_time

        return (diff > 30 * 60 * 1000)//30分以上経過時はリロード
    }

    /**
     * Takes one of three paths. A pending auto checkout reloads the top page, and a ready page
     * that stayed in the background over 30 minutes also reloads; otherwise the page only gets
     * _enterEnterForeground. Both early returns skip the delayed step below, so after a reload
     * foreground_finish stays false, as set by enterBackground.
     */
    override fun enterForeground() {
        sys.set_foreground(true)
        try {
            // Set by uploadGeodata when it checked the user out while the app was in the
            // background; reloadTopExec clears it after choosing the auto-checkout page.
            if (is_auto_checkout) {
                reloadTop(500)
                return
            } else if (is_ready && isForceReload()) {
                reloadTop(500)
                return
            } else {
                handler.post(object : Runnable {
                    override fun run() {
                        self.loadUrl("javascript:window.hybridlibs._enterEnterForeground();")
                    }
                })
            }
        } catch (e: Exception) {
            log.e(e)
        }

        try {
            // Foreground completion is flagged 600 ms after the foreground callback was queued, so
            // the page's handler is already posted ahead of it.
            handler.postDelayed(object : Runnable {
                override fun run() {
                    sys.set_foreground_finish(true)
                }
            }, 600)
        } catch (e: Exception) {
            log.e(e)
        }
    }

    /**
     * Probes the backend's network_test endpoint on a new thread, with 2-second connect and read
     * timeouts. Only an HTTP 200 goes on to reloadTopExec. Any other status, or any exception,
     * shows an error dialog after the given delay, and its OK button calls reloadTop again. The
     * probe therefore repeats each time the user taps OK until the endpoint answers 200.
     */
    fun reloadTop(delay: Long) {
        thread {
            try {
                // The base address comes from a system property and falls back to the built-in
                // default when that property is not set.
                val url: URL = URL(System.getProperty("yukiyama.admin_url", "https://admin.app-backend.example") + "/api/common/network_test")
                val con = url.openConnection() as HttpURLConnection
                con.setRequestMethod("GET")
                con.setConnectTimeout(2000)
                con.setReadTimeout(2000)
                con.connect()

                if (con.responseCode == HttpURLConnection.HTTP_OK) {
                    reloadTopExec(delay)
                } else {
                    // The dialog is built inside the posted runnable because this code runs on the
                    // worker thread. A null main activity therefore throws inside that runnable,
                    // outside this try.
                    handler.postDelayed({
                        AlertDialog.Builder(sys.getApp().getMain()!!)
                            .setTitle("通信エラー")
                            .setMessage("通信環境を確認してやり直して下さい。")
                            .setPositiveButton("OK") { _, _ ->
                                reloadTop(delay)
                            }
                            .show()
                    }, delay);
                }
            } catch (e: Exception) {
                log.e(e)
                try {
                    handler.postDelayed({
                        AlertDialog.Builder(sys.getApp().getMain()!!)
                            .setTitle("通信エラー")
                            .setMessage("通信環境を確認してやり直して下さい。")
                            .setPositiveButton("OK") { _, _ ->
                                reloadTop(delay)
                            }
                            .show()
                    }, delay);
                } catch (e: Exception) {
                    //
                }
            }
        }
    }

    /**
     * Chooses which asset page to load after the delay. A pending auto checkout loads the
     * auto-checkout page with checkin_id; a positive skiarea_id loads the check-in page for that
     * area; anything else loads the home page. For example, with is_auto_checkout false and
     * skiarea_id 12, it loads index.html?checkin_skiarea_id=12.
     */
    fun reloadTopExec(delay: Long) {
        handler.postDelayed({
            var url = ""
            if (is_auto_checkout) {
                url = "file:///android_asset/www/index.html?page=auto_checkout&checkin_id=${checkin_id}"
            } else if (skiarea_id > 0) {
                url = "file:///android_asset/www/index.html?checkin_skiarea_id=${skiarea_id}"
            } else {
                url = "file:///android_asset/www/index.html?page=home"
            }
            // Cleared before loading, so a later return to the foreground does not send the user
            // to the auto-checkout page again.
            is_auto_checkout = false
            self.loadUrl(url)
        }, delay);
    }

    ////////////////
    // JS->Native
    //
    fun ready() {
        // Called when the page reports it is loaded. It marks the view ready, records the loaded
        // state in the controller, rebuilds the billing client, and answers the page with true.
        // The billing connection is still being opened asynchronously when that reply goes out.
        is_ready = true
        sys.set_roaded(true)

        //in-app init
        billingSetup();

        responseBool("ready", true)
    }

    /**
     * Returns a string stored by save from the hybridlibs_data preferences, through
     * responseString. A missing key in preferences gives the empty default, and a params object
     * without key also answers an empty string.
     */
    fun load(params: JSONObject) {
        try {
            val key: String = params.getString("key")

            // hybridlibs_data is also where getDeviceInfo stores uuid and reads device_token, so
            // page keys with those names read and write the same entries.
            val pref = sys.getApp().getSharedPreferences("hybridlibs_data", Activity.MODE_PRIVATE)
            val str = pref.getString(key, "")

            if (str != null) {
                responseString("load", str)
            } else {
                responseString("load", "")
            }
        } catch (e: Exception) {
            log.e(e.getLocalizedMessage())
            responseString("load", "")
        }
    }

    /**
     * Stores one key/value pair with apply(), so the true reply is sent before the write is
     * guaranteed to reach disk. If key or value is missing, getString throws, nothing is written,
     * and false is answered.
     */
    fun save(params: JSONObject) {
        try {
            val key: String = params.getString("key")
            val value: String = params.getString("value")

            val pref = sys.getApp().getSharedPreferences("hybridlibs_data", Activity.MODE_PRIVATE)
            val editor = pref.edit()
            editor.putString(key, value)
            editor.apply()

            responseBool("save", true)
        } catch (e: Exception) {

            log.e(e.getLocalizedMessage())
            responseBool("save", false)
        }
    }

    /**
     * Starts a provider login on the main activity, chosen by type. Type 1 logs out and then logs
     * in again with Facebook, with an empty read-permission list, on the handler thread. Type 2
     * runs the activity's Google logout and then its login, and type 3 runs its Twitter login. No
     * success reply is sent from here; only a parse failure answers false, and an unknown type
     * does nothing.
     */
    fun socialLogin(params: JSONObject) {
        try {
            val type: Int = params.getInt("type")

            when (type) {
                1//Facebook
                -> {
                    if (sys.getApp().getMain() != null) {
                        try {
                            // The logout and login run together in one posted block, so the login
                            // always starts from a signed-out Facebook session.
                            handler.post {
                                //ログアウト
                                LoginManager.getInstance().logOut()

                                //再ログイン
                                LoginManager.getInstance().logInWithReadPermissions(
                                    sys.getApp().getMain()!!,
                                    arrayListOf()
                                )
                            }
                        } catch (e: Exception) {
                            log.e(e.getLocalizedMessage())
                        }
                    }
                }
                2//Google
                -> {
                    if (sys.getApp().getMain() != null) {
                        sys.getApp().getMain()?.googleLogout()
                        sys.getApp().getMain()?.googleLogin()
                    }
                }
                3//Twitter
                -> {
                    if (sys.getApp().getMain() != null) {
                        sys.getApp().getMain()?.twitterLogin()
                    }
                }
            }//end when
        } catch (e: Exception) {
            log.e(e.getLocalizedMessage())
            responseBool("socialLogin", false)
        }
    }

    /**
     * For types 1 to 3 it answers true once the logout has been issued. The Facebook logout is
     * only posted, so it may still be pending when the reply goes out, and type 3 answers true
     * without any logout call. Other types get no reply.
     */
    fun socialLogout(params: JSONObject) {
        try {
            val type: Int = params.getInt("type")

            when (type) {
                1//Facebook
                -> {
                    if (sys.getApp().getMain() != null) {
                        //ログアウト
                        handler.post {
                            LoginManager.getInstance().logOut()
                        }
                    }
                    responseBool("socialLogout", true)
                }
                2//Google
                -> {
                    if (sys.getApp().getMain() != null) {
                        //ログアウト
                        sys.getApp().getMain()?.googleLogout()
                    }
                    responseBool("socialLogout", true)
                }
                3//Twitter
                -> {
                    // TODO:Twitterをログアウトする方法

                    responseBool("socialLogout", true)
                }
            }//end when
        } catch (e: Exception) {
            log.e(e.getLocalizedMessage())
            responseBool("socialLogout", false)
        }
    }

    /**
     * One-shot position request. Without fine location permission it sets mode 0 and asks the main
     * activity for the permission; with the permission, getLocationExec starts updates, and
     * locationUpdate later answers with the first fix that has a usable accuracy. When no main
     * activity exists, nothing is answered.
     */
    fun getLocation(params: JSONObject) {
        try {
            params.getInt("type")
        } catch (e: Exception) {

        }

        try {
            // 現在地を取得
            if (sys.getApp().getMain() != null) {
                if (ActivityCompat.checkSelfPermission(
                        sys.getApp().getMain()!!,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                    != PackageManager.PERMISSION_GRANTED
                ) {

                    //パーミッションリクエスト
                    locationMode = 0
                    ActivityCompat.requestPermissions(
                        sys.getApp().getMain()!!,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        MainActivity.REQUEST_CODE_ACCESS_FINE_LOCATION
                    )
                } else {
                    getLocationExec()
                }
            }
        } catch (e: Exception) {
            //ネイティブ経由で現在地が取得できない
            log.e(e.getLocalizedMessage())

            //失敗応答
            getLocationError()
        }
    }

    /**
     * Receives each fix from the controller. In mode 0, the first fix with accuracy between 0 and
     * 200 m stops updates, resets the mode and answers getLocation. In mode 1, a fix passes rate,
     * accuracy, spike, acceleration, speed and bearing filters. Fixes inside the area bounds
     * update the totals, go to the CSV log and are batched to the page. Every fix that passes the
     * filters shifts the three-fix history and may start an upload.
     */
    override fun locationUpdate(location: Location) {

        if (locationMode == 0) {
            //現在地を１回取得モード
            if (location.accuracy > 200.0 || location.accuracy < 0.0) {
                return
            }

            try {
                //位置情報の更新を停止する
                sys.stopLocation(this)
                locationMode = -1

                // Shifts the fix time so that the formatter, which uses the device zone, prints
                // UTC+9 wall time. offset is 9 h minus the device's current zone plus DST offset.
                // On a device at UTC+1 the offset is 8 h, so a fix at 10:00 local time (09:00 UTC)
                // prints as 18:00.
                val now = GregorianCalendar.getInstance(TimeZone.getDefault())
                val timeZone = (now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET))
                val defaultOffset = (9 * 3600 * 1000)
                val offset = defaultOffset - timeZone

                val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE)
                val work_date =
                    fmt.format(Date((location.time + offset)))

                // Uses the tile elevation when a tile for the current ski area exists; otherwise
                // the GPS altitude passed here comes back unchanged as the fallback.
                val altitude = getElevationExec(
                    location.latitude,
                    location.longitude,
                    location.altitude
                )

                val rtn = JSONObject()
                rtn.put("status", true);
                rtn.put("lat", location.latitude);
                rtn.put("lon", location.longitude);
                rtn.put("altitude", altitude);
                rtn.put("accuracy", location.accuracy);
                rtn.put("speed", location.speed);
                rtn.put("course", location.bearing);
                rtn.put("timestamp", work_date);
                responseJson("getLocation", rtn)
            } catch (e: Exception) {
                getLocationError()
            }
        } else if (locationMode == 1) {

            //常に位置情報更新モード

            // 2秒間隔以内のロケーション情報更新を無視
            val currentUpdateTime = System.currentTimeMillis()
            // Drops fixes that arrive within 2 seconds of the previous one that passed this check.
            // lastUpdateTime advances before the other filters run, so a fix later rejected for
            // accuracy still restarts the 2-second window.
            if (currentUpdateTime - lastUpdateTime < 2000) {
                return
            }
            lastUpdateTime = currentUpdateTime

            if (location.accuracy > 200.0 || location.accuracy < 0.0) {
                return
            }

            // 位置情報のスパイクを無視(連続10回まで)
            if (pre_location != null && location_skip_cnt < 10) {
                val interval = location.time - pre_location!!.time
                val dist = location.distanceTo(pre_location!!)
                // The speed is computed before the interval is checked. With a zero interval the
                // float division yields infinity or NaN, and the interval > 0 test then keeps that
                // fix from being counted as a spike.
                val speed1 = dist / (interval / 1000.0f)

                if (interval > 0 && dist > 0 && speed1 > 33.4) {
                    location_skip_cnt += 1
                    return;
                }
            }

            location_skip_cnt = 0

            // 急激な速度変化を無視
            val speed = location.speed
            // Rejects a change in reported speed above 3.5 m/s per second compared with the
            // previous kept fix, when the two fixes are less than 120 s apart. Example: going from
            // 4 m/s to 12 m/s over 2 s is 4 m/s², so the fix is dropped. A pre_speed of -1 means
            // there is no previous speed and turns this check off.
            if (pre_location != null && pre_speed >= 0.0f) {
                val interval = location.time - pre_location!!.time
                if (interval > 0 && interval < 120000 && abs(speed - pre_speed) / (interval / 1000.0f) > 3.5f) {
                    return
                }
            }

            if (speed > 33.4f) {//120km/h以上は無視
                return
            }

            val course = location.bearing
            if (course < 0) {
                //方位が取れない場合は無視
                return
            }

            //範囲外は記録しない
            val lat = location.latitude
            val lon = location.longitude
            // Only fixes inside the rectangle given to startWatchLocation are logged or counted.
            // While all four bounds are 0.0, only a fix at exactly 0, 0 would pass.
            if (lat <= self.location_top &&
                lat >= self.location_bottom &&
                lon <= self.location_right &&
                lon >= self.location_left
            ) {
                if (speed > this.max_speed) {
                    //最高速度
                    this.max_speed = speed
                }

                // Distance is added from the previous kept fix even when that fix lay outside the
                // bounds.
                if (pre_location != null) {
                    //滑走距離
                    val dist = location.distanceTo(pre_location!!)
                    self.slide_distance += dist
                }

                try {

                    val now = GregorianCalendar.getInstance(TimeZone.getDefault())
                    val timeZone = (now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET))
                    val defaultOffset = (9 * 3600 * 1000)
                    val offset = defaultOffset - timeZone

                    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE)
                    val work_date =
                        fmt.format(Date((location.time + offset)))
                    val lat2 = location.latitude
                    val lon2 = location.longitude
                    val alt = location.altitude

                    val altitude = getElevationExec(lat2, lon2, alt)

                    // Vertical accuracy is read only on API 26 and later; on older devices that
                    // column is written as 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Each log line holds the timestamp, latitude and longitude floored to 9
                        // decimals, then altitude, accuracy, vertical accuracy, speed and bearing
                        // floored to one decimal. For example, a speed of 12.37 is written as
                        // 12.3.
                        addGpsLog(
                            work_date + "," +
                                    (floor(location.latitude * 1000000000) / 1000000000) + "," +
                                    (floor(location.longitude * 1000000000) / 1000000000) + "," +
                                    (floor(altitude * 10) / 10).toString() + "," +
                                    (floor(location.accuracy * 10.0) / 10.0).toString() + "," +
                                    (floor(location.getVerticalAccuracyMeters() * 10.0) / 10.0).toString() + "," +
                                    (floor(speed * 10.0) / 10.0).toString() + "," +
                                    (floor(course * 10.0) / 10.0).toString()
                        )
                    } else {
                        addGpsLog(
                            work_date + "," +
                                    (floor(location.latitude * 1000000000) / 1000000000) + "," +
                                    (floor(location.longitude * 1000000000) / 1000000000) + "," +
                                    (floor(altitude * 10) / 10).toString() + "," +
                                    (floor(location.accuracy * 10.0) / 10.0).toString() + ",0," +
                                    (floor(speed * 10.0) / 10.0).toString() + "," +
                                    (floor(course * 10.0) / 10.0).toString()
                        )
                    }
                    val rtn = JSONObject()

                    rtn.put("status", true);
                    rtn.put("lat", location.latitude);
                    rtn.put("lon", location.longitude);
                    // The page gets the same floored values as the log, except latitude and
                    // longitude, which are sent unrounded.
                    rtn.put("altitude", (floor(altitude * 10) / 10));
                    rtn.put("accuracy", (floor(location.accuracy * 10.0) / 10.0));
                    rtn.put("speed", (floor(speed * 10.0) / 10.0));
                    rtn.put("course", (floor(course * 10.0) / 10.0));
                    rtn.put("timestamp", work_date);

                    //バッチリアルタイム更新
                    location_stack.add(esc(rtn.toString()));
                    if (location_stack.size > 900) {
                        val cnt = location_stack.size - 900;
                        for (ii in 0 until cnt) {
                            location_stack.removeAt(0)
                        }
                    }

                    // The posted runnable sends the whole stack and then clears it, so it also
                    // carries entries added after this fix was queued.
                    if (sys.getApp().isApplicationInForeground() == true) {
                        handler.post {
                            self.loadUrl(
                                "javascript:window.hybridlibs._watchLocationCallback([" + self.location_stack.joinToString(
                                    ","
                                ) + "])"
                            );
                            self.location_stack.clear();
                        }
                    }
                } catch (e: Exception) {
                    log.e(e.getLocalizedMessage())

                    //失敗応答
                    startWatchLocationError()
                }
            }

            // Runs for every fix that passed the filters, whether inside the bounds or not;
            // uploadGeodata reads these three slots to decide on auto checkout.
            pre3_location = pre2_location
            pre2_location = pre_location
            pre_location = location
            pre_speed = speed

            // GPSデータをサーバーアップロード
            val currentTime = System.currentTimeMillis()
            // Starts at most one upload thread per 30 s. last_upload_time starts at 0, so the
            // first fix that passes the filters uploads at once.
            if (currentTime - last_upload_time >= 30000) {
                thread {
                    uploadGeodata()
                }

                last_upload_time = currentTime
            }
        }
    }

    /**
     * Runs on a worker thread while tracking. With an active check-in it first checks for auto
     * checkout: three consecutive kept fixes outside the bounds, then a passed checkin_limit.
     * Otherwise it POSTs the unsent tail of the GPS log, unless a send is already running or
     * energy saving is on. Without an active check-in it truncates the current log file.
     */
    fun uploadGeodata() {
        if (self.user_id > 0 && self.skiarea_id > 0 && self.checkin_id > 0) {

            // All three history slots must be filled, so no area checkout can happen before the
            // third kept fix.
            if (self.pre_location != null && self.pre2_location != null && self.pre3_location != null) {
                val lat1 = self.pre_location!!.latitude
                val lon1 = self.pre_location!!.longitude
                val lat2 = self.pre2_location!!.latitude
                val lon2 = self.pre2_location!!.longitude
                val lat3 = self.pre3_location!!.latitude
                val lon3 = self.pre3_location!!.longitude

                val skiareaFlg1 = (lat1 <= self.location_top && lat1 >= self.location_bottom && lon1 <= self.location_right && lon1 >= self.location_left)
                val skiareaFlg2 = (lat2 <= self.location_top && lat2 >= self.location_bottom && lon2 <= self.location_right && lon2 >= self.location_left)
                val skiareaFlg3 = (lat3 <= self.location_top && lat3 >= self.location_bottom && lon3 <= self.location_right && lon3 >= self.location_left)

                //3回連続でスキー場範囲外ならチェックアウト
                if (skiareaFlg1 == false && skiareaFlg2 == false && skiareaFlg3 == false) {

                    //残りのデータを送信
                    val param = JSONObject()
                    param.put("user_id", self.user_id)
                    param.put("token", self.token)
                    param.put("skiarea_id", self.skiarea_id)
                    param.put("checkin_id", self.checkin_id)
                    param.put(
                        "update_location_url",
                        self.update_location_url
                    )
                    // Flushes this check-in's unsent log first. The checkout request goes out only
                    // when that flush returns true, which includes the case where no log file
                    // exists.
                    val result = self.sendRestGeodata(param, false)
                    if (result == true) {
                        try {
                            // Checkout is a GET with the ids and token in the query string and
                            // zero speed and distance.
                            val url: URL = URL(
                                self.checkout_url + "?user_id=" + self.user_id.toString() + "&token=" + self.token.toString() + "&checkin_id=" + self.checkin_id.toString() + "&maxSpeed=0&slideDistance=0"
                            )
                            val con = url.openConnection() as HttpURLConnection
                            con.setRequestMethod("GET")
                            con.setConnectTimeout(15000)
                            con.setReadTimeout(15000)
                            con.connect()

                            if (con.responseCode == HttpURLConnection.HTTP_OK) {

                                // In the background the user gets a local notification, and
                                // is_auto_checkout makes the next enterForeground reload to the
                                // auto-checkout page. In the foreground the page is told directly.
                                if (sys.getApp().isApplicationInForeground() == false) {
                                    ComLib.localNotification(
                                        sys.getApp().getMain()!!,
                                        "2",
                                        "auto_checkout",
                                        "自動チェックアウト",
                                        "スキー場範囲外のためチェックアウトしました"
                                    )
                                    is_auto_checkout = true
                                } else {
                                    handler.post {
                                        self.loadUrl("javascript:window.hybridlibs._autoCheckoutCallback('スキー場範囲外のためチェックアウトしました.')")
                                    }
                                }

                                // Stops updates, deletes this check-in's log file and saved
                                // offset, and zeroes skiarea_id.
                                self.stopWatchLocation()
                            }
                        } catch (e: Exception) {
                            log.e(e)
                        }
                    }

                    // Returns whether or not the checkout succeeded, so a failed checkout is tried
                    // again on the next upload cycle while the fixes stay outside.
                    return
                }
            }

            var isExcess = false
            // checkin_limit is compared as Unix seconds, and 0 disables it. With a limit of
            // 1,700,000,000 the checkout runs on the first upload cycle after that second.
            val currentTimestamp: Long = System.currentTimeMillis() / 1000
            if (self.checkin_limit > 0) {
                if (currentTimestamp > self.checkin_limit) {
                    isExcess = true
                }
            }

            if (isExcess == true) {

                try {
                    val url: URL = URL(
                        self.checkout_url + "?user_id=" + self.user_id.toString() + "&token=" + self.token.toString() + "&checkin_id=" + self.checkin_id.toString() + "&maxSpeed=0&slideDistance=0"
                    )
                    val con = url.openConnection() as HttpURLConnection
                    con.setRequestMethod("GET")
                    con.setConnectTimeout(15000)
                    con.setReadTimeout(15000)
                    con.connect()

                    if (con.responseCode == HttpURLConnection.HTTP_OK) {

                        if (sys.getApp().isApplicationInForeground() == false) {
                            ComLib.localNotification(
                                sys.getApp().getMain()!!,
                                "2",
                                "auto_checkout",
                                "自動チェックアウト",
                                "時間経過のためチェックアウトしました"
                            )
                            is_auto_checkout = true
                        } else {
                            handler.post {
                                self.loadUrl("javascript:window.hybridlibs._autoCheckoutCallback('時間経過のためチェックアウトしました.')")
                            }
                        }

                        self.stopWatchLocation()
                    }
                } catch (e: Exception) {
                    log.e(e)
                }

                return
            }


            // Prevents overlapping POSTs while an earlier upload thread is still sending.
            if (self.is_send_location == true) {
                return
            }

            // In energy-saving mode the log is only kept on the device and is not uploaded from
            // here.
            if (is_checkin_energy_saving == true) {
                return
            }

            //未送信分を送信
            try {
                // Bytes from sent_gps_log_offset to the end of the file; an empty result means
                // nothing new to send.
                val data = readSendData()
                if (data == null || data.size <= 0) {
                    return
                }

                // The extra 1 steps over the newline that addGpsLog writes before the next record.
                // Example: offset 0 with 120 unsent bytes gives 121, and the next record's leading
                // newline sits at byte 120, so the next read starts at the record itself.
                val offset: Int =
                    (self.sent_gps_log_offset + data.size + 1)

                self.is_send_location = true
                val url: String = self.update_location_url
                val con = URL(url).openConnection() as HttpURLConnection
                con.setRequestMethod("POST")
                con.setConnectTimeout(60000)
                con.setReadTimeout(60000)
                con.setRequestProperty("UserId", self.user_id.toString())
                con.setRequestProperty("SkiareaId", self.skiarea_id.toString())
                con.setRequestProperty("CheckinId", self.checkin_id.toString())
                con.setRequestProperty("Token", self.token.toString())
                con.setRequestProperty("MaxSpeed", self.max_speed.toString())
                con.setRequestProperty("SlideDistance", self.slide_distance.toString())
                con.setDoOutput(true)
                con.connect()

                val os = con.getOutputStream()
                os.write(data)
                os.flush()

                // Only an HTTP 200 advances and saves the offset. Any other status leaves it
                // unchanged, so the same bytes are sent again on the next cycle.
                if (con.responseCode == HttpURLConnection.HTTP_OK) {
                    self.sent_gps_log_offset = offset
                    self.saveSentGpsLogOffset(self.sent_gps_log_offset)
                }

                self.is_send_location = false;
            } catch (e: Exception) {
                log.e(e)
                self.is_send_location = false;
            }
        } else {
            //チェックインしていない場合は全消し
            deleteAllGpsLog()
        }
    }

    /**
     * Stops updates and reports failure in whichever mode was active. Mode 0 answers getLocation
     * with a status-false object. Mode 1 passes that object to _watchLocationCallback on its own,
     * not inside an array. The mode is reset to -1 in every case.
     */
    override fun locationError(error: String) {
        sys.stopLocation(this)

        val rtn = JSONObject()

        rtn.put("status", false);
        rtn.put("lat", 0);
        rtn.put("lon", 0);
        rtn.put("altitude", 0);
        rtn.put("accuracy", 0);
        rtn.put("speed", 0);
        rtn.put("course", 0);
        rtn.put("timestamp", "");

        // 失敗応答
        if (locationMode == 0) {
            //現在地を１回取得モード
            responseJson("getLocation", rtn)
        } else if (locationMode == 1) {
            //常に位置情報更新モード
            handler.post {
                val str = rtn.toString()
                self.loadUrl("javascript:window.hybridlibs._watchLocationCallback(" + self.esc(str) + ")");
            }
        }

        locationMode = -1
    }

    /**
     * Sets mode 0 before starting updates, so the first usable fix is handled as the one-shot
     * reply.
     */
    fun getLocationExec() {
        self.locationMode = 0

        //位置情報の取得を開始する
        sys.startLocation(this)
    }

    /**
     * Failure reply for getLocation; it carries only status, lat and lon.
     */
    fun getLocationError() {
        try {
            //位置情報の更新を停止する
            sys.stopLocation(this)

            val rtn = JSONObject()
            rtn.put("status", false);
            rtn.put("lat", 0);
            rtn.put("lon", 0);

            responseJson("getLocation", rtn)
        } catch (e: Exception) {
            log.e(e)
        }
    }

    /**
     * Begins continuous tracking for a check-in. Missing ids default to 0 and strings to empty.
     * Only when the user, ski area and check-in ids are all positive are the check-in fields taken
     * from params; otherwise all check-in state is cleared. Optional entries such as checkout_url,
     * the bounds and the totals keep their previous values when absent. Tracking then starts in
     * both cases, after the permission checks on the handler thread.
     */
    private fun startWatchLocation(params: JSONObject) {
        val user_id: Int = try {
            params.getInt("user_id")
        } catch (e: Exception) {
            0
        }
        val skiarea_id: Int = try {
            params.getInt("skiarea_id")
        } catch (e: Exception) {
            0
        }
        val checkin_id: Int = try {
            params.getInt("checkin_id")
        } catch (e: Exception) {
            0
        }
        val token: String = try {
            params.getString("token")
        } catch (e: Exception) {
            ""
        }
        val update_location_url: String = try {
            params.getString("update_location_url")
        } catch (e: Exception) {
            ""
        }
        val is_checkin_energy_saving: Int = try {
            params.getInt("is_checkin_energy_saving")
        } catch (e: Exception) {
            0
        }
        val checkin_limit: Int = try {
            params.getInt("checkin_limit")
        } catch (e: Exception) {
            0
        }

        if (user_id > 0 && skiarea_id > 0 && checkin_id > 0) {
            self.user_id = user_id
            self.token = token
            self.skiarea_id = skiarea_id
            self.checkin_id = checkin_id
            self.update_location_url = update_location_url
            self.checkin_limit = checkin_limit
            // Only the value 1 turns energy saving on.
            if (is_checkin_energy_saving == 1) {
                self.is_checkin_energy_saving = true
            } else {
                self.is_checkin_energy_saving = false
            }

            try {
                self.checkout_url = params.getString("checkout_url")
            } catch (e: Exception) {

            }

            try {
                self.location_top = params.getDouble("location_top")
            } catch (e: Exception) {

            }

            try {
                self.location_bottom = params.getDouble("location_bottom")
            } catch (e: Exception) {

            }

            try {
                self.location_right = params.getDouble("location_right")
            } catch (e: Exception) {

            }

            try {
                self.location_left = params.getDouble("location_left")
            } catch (e: Exception) {

            }

            try {
                // Seeding the totals from the page means max_speed and slide_distance continue
                // from these values rather than from zero.
                self.max_speed = params.getDouble("maxSpeed").toFloat()
            } catch (e: Exception) {

            }

            try {
                self.slide_distance = params.getDouble("slideDistance").toFloat()
            } catch (e: Exception) {

            }
        } else {
            self.user_id = 0
            self.token = ""
            self.skiarea_id = 0
            self.checkin_id = 0
            self.update_location_url = ""
            self.checkout_url = ""
            self.location_top = 0.0
            self.location_bottom = 0.0
            self.location_right = 0.0
            self.location_left = 0.0
            self.max_speed = 0.0f
            self.slide_distance = 0.0f
        }

        try {
            // Set before posting, so fixes and errors that arrive are treated as continuous
            // tracking.
            self.locationMode = 1

            // 現在地を取得
            if (sys.getApp().getMain() != null) {
                handler.post {

                    val main = sys.getApp().getMain()!!
                    // Without fine location permission, a request is made and tracking is not
                    // started here. With it, tracking starts at once and background location is
                    // checked next. If that is granted, the battery-optimisation prompt follows;
                    // if not, a dialog asks for the always-allow setting before requesting it.
                    if (ActivityCompat.checkSelfPermission(main, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        //パーミッションリクエスト
                        locationMode = 1;
                        ActivityCompat.requestPermissions(main, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), MainActivity.REQUEST_CODE_ACCESS_FINE_LOCATION);
                    } else {
                        startWatchLocationExec()

                        if (ActivityCompat.checkSelfPermission(main, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            checkIgnoringBatteryOptimizations()
                        } else {
                            val builder = AlertDialog.Builder(main);
                            builder.setMessage("yukiyamaは滑走データ記録を可能にするために、アプリがバックグラウンドの場合も位置情報を収集します\n\n位置情報の権限を「常に許可」に設定してください");
                            builder.setPositiveButton("OK") { _, _ ->
                                locationMode = 1;
                                ActivityCompat.requestPermissions(main, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), MainActivity.REQUEST_CODE_BACKGROUND_LOCATION);
                            }
                            builder.create();
                            builder.show();
                        }
                    }
                }
            }
        } catch (e: Exception) {
            //ネイティブ経由で現在地が取得できない
            log.e(e.getLocalizedMessage())

            //失敗応答
            startWatchLocationError()
        }
    }

    /**
     * After 500 ms, if the package is still under battery optimisation, it shows a dialog whose OK
     * opens the system request to exempt this package. Nothing is shown when the package is
     * already exempt.
     */
    fun checkIgnoringBatteryOptimizations() {
        try {
            handler.postDelayed({

                try {

                    //バックグラウンド駆動許可
                    val powerMgr =
                        sys.getApp().getApplicationContext().getSystemService(Context.POWER_SERVICE) as PowerManager
                    val isIgnoringBatteryOptimizations =
                        powerMgr.isIgnoringBatteryOptimizations(sys.getApp().getPackageName())
                    if (!isIgnoringBatteryOptimizations) {
                        AlertDialog.Builder(sys.getApp().getMain()!!)
                            .setMessage("yukiyamaアプリを正常に動作させるには、バックグラウンドでの常時実行を許可してください。" + "\n（バッテリー設定も「制限なし」に変更されます）")
                            .setPositiveButton("OK") { _, _ ->
                                @SuppressLint("BatteryLife") val intent =
                                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                                intent.data = Uri.parse("package:" + sys.getApp().getPackageName())
                                sys.getApp().getMain()!!.startActivity(intent)
                            }
                            .create()
                            .show()
                    }
                } catch (e: Exception) {
                    //
                }
            }, 500);
        } catch (e: Exception) {
            log.e(e)
        }
    }

    /**
     * Resets the spike and acceleration state, clears the send guard, opens the log for the
     * current ids through initGpsLog, and starts updates. The ids must be set before this runs,
     * because initGpsLog builds the file name from them.
     */
    fun startWatchLocationExec() {
        self.pre_location = null
        self.pre_speed = -1.0f
        self.location_skip_cnt = 0

        self.is_send_location = false

        initGpsLog()

        self.locationMode = 1

        //位置情報の取得を開始する
        sys.startLocation(this)
    }

    /**
     * Sends a status-false object to _watchLocationCallback; unlike normal updates it is not
     * wrapped in an array.
     */
    fun startWatchLocationError() {
        try {
            val rtn = JSONObject()
            rtn.put("status", false);
            rtn.put("lat", 0);
            rtn.put("lon", 0);

            handler.post {
                val str = rtn.toString()
                self.loadUrl("javascript:window.hybridlibs._watchLocationCallback(" + self.esc(str) + ")");
            }
        } catch (e: Exception) {
            log.e(e)
        }
    }

    /**
     * Ends tracking. It resets the mode, stops updates, deletes the log file and saved offset for
     * the current ids, and zeroes skiarea_id so that reloadTopExec falls back to the home page. An
     * exception in this first part returns before the pending batch is cleared.
     */
    private fun stopWatchLocation() {
        try {

            self.locationMode = -1
            //位置情報の更新を停止する
            sys.stopLocation(this)

            closeGpsLog()

            deleteRestGeodataExec(self.user_id, self.skiarea_id, self.checkin_id)
            self.skiarea_id = 0
        } catch (e: Exception) {
            log.e(e.getLocalizedMessage())
            return
        }


        try {
            //バッチクリア
            location_stack.clear()
        } catch (e: Exception) {
            //
        }
    }

    /**
     * Collects the app version, OS release, stored push token, platform, a per-install UUID, the
     * device model and the app's last update time, then answers getDeviceInfo with them as one
     * object.
     */
    private fun getDeviceInfo() {

        var app_ver = "";

        var os_ver = "";
        var device_token = "";
        var platform = "android";//"ios" or "android"
        var uuid = "";
        var model = "";

        var lastUpdate = "";

        val packageManager: PackageManager =
            getContext().getPackageManager()

        //app_ver取得
        try {
            val packageInfo: PackageInfo =
                packageManager.getPackageInfo(getContext().getPackageName(), 0)
            app_ver = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            log.e(e.getLocalizedMessage())
        }

        //os_ver
        os_ver = Build.VERSION.RELEASE;

        //uuid
        val pref =
            sys.getApp().getSharedPreferences("hybridlibs_data", Activity.MODE_PRIVATE)
        // A UUID is generated on the first call and stored, so later calls return the same value
        // until the app's data is cleared.
        uuid = pref.getString("uuid", null) ?: "";//UUID
        if (uuid.length == 0) {
            uuid = UUID.randomUUID().toString();
            val editor = pref.edit()
            editor.putString("uuid", uuid)
            editor.apply()
        }

        //model
        model = "${Build.MODEL}";

        //FCM
        device_token = pref.getString("device_token", null) ?: ""
        if (device_token.length <= 0) {
            device_token = ""
        }

        //lastUpdate
        try {
            val packageInfo: PackageInfo =
                packageManager.getPackageInfo(getContext().getPackageName(), 0)
            // Formatted in the device time zone, unlike the GPS timestamps, which are shifted to
            // UTC+9.
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            lastUpdate = fmt.format(Date(packageInfo.lastUpdateTime))
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        try {
            val lastobj = JSONObject()
            lastobj.put("app_ver", app_ver)
            lastobj.put("os_ver", os_ver)
            lastobj.put("device_token", device_token)
            lastobj.put("platform", platform)
            lastobj.put("uuid", uuid)
            lastobj.put("model", model)
            lastobj.put("lastUpdate", lastUpdate)

            responseJson("getDeviceInfo", lastobj)
        } catch (e: Exception) {
            log.e(e)
        }
    }


    ////////////////
    // Native->JS
    //
    fun responseJson(method: String, json: JSONObject) {
        // Calls _nativeCallback(method, json), inserting the JSON text as a JS object literal
        // rather than a string; esc only changes single quotes and newlines.
        handler.post(object : Runnable {
            override fun run() {
                try {
                    val str = json.toString()
                    self.loadUrl(
                        "javascript:window.hybridlibs._nativeCallback('" + method + "', " + self.esc(
                            str
                        ) + ")"
                    );
                } catch (e: Exception) {
                    log.e(e)
                }
            }
        })
    }

    /**
     * Wraps the escaped text in single quotes so the page receives a JS string. esc turns ' into
     * \' and line feeds into \n, so the literal stays on one line.
     */
    fun responseString(method: String, str: String) {
        handler.post(object : Runnable {
            override fun run() {
                self.loadUrl(
                    "javascript:window.hybridlibs._nativeCallback('" + method + "', '" + self.esc(
                        str
                    ) + "')"
                );
            }
        })
    }

    /**
     * A Kotlin Boolean concatenates as true or false, which the page reads as a bare JS literal.
     */
    fun responseBool(method: String, flg: Boolean) {
        handler.post(object : Runnable {
            override fun run() {
                self.loadUrl(
                    "javascript:window.hybridlibs._nativeCallback('" + method + "', " + flg + ")"
                );
            }
        })
    }

    fun responseBackKey() {
        handler.post(object : Runnable {
            override fun run() {
                self.loadUrl(
                    "javascript:window.hybridlibs._androidBackKey()"
                );
            }
        })
    }

    /**
     * push_data is inserted as it is, so the caller must pass a valid JS expression, such as JSON
     * object text.
     */
    fun responsePush(push_data: String) {
        handler.post(object : Runnable {
            override fun run() {
                self.loadUrl(
                    "javascript:window.hybridlibs._remotePushCallback('android', 'inactive', " + push_data + ")"
                );
            }
        })
    }

    /**
     * Passes the parts of an incoming scheme launch to _launchSchemeCallback as one object.
     */
    fun responseScheme(url: String, scheme: String, host: String, query: String) {
        val rtn = JSONObject()

        rtn.put("url", url);
        rtn.put("scheme", scheme);
        rtn.put("host", host);
        rtn.put("query", query);

        handler.post(object : Runnable {
            override fun run() {
                val str = rtn.toString()
                self.loadUrl(
                    "javascript:window.hybridlibs._launchSchemeCallback(" + self.esc(str) + ")"
                );
            }
        })
    }


    ////////////////
    // 共通ライブラリ
    //
    fun esc(src: String): String {
        // Escapes only single quotes and line feeds; backslashes and other characters pass
        // through. Example: the text it's followed by a newline becomes it\'s\n, with a literal
        // backslash before the n.
        var str = src
        str = str.replace("'", "\\'")
        str = str.replace("\n", "\\n")
        return str
    }


    ////////////////
    // 共通メソッド
    //
    fun imagePicker(params: JSONObject) {
        // Opens the image picker on the main activity with cropping, compression to about 1 MB,
        // and a square maximum size taken from options.size, 1000 px by default. The chosen image
        // is not answered here; only a failure before posting replies status false.
        try {
            var size = 1000;
            try {
                val options = params.getJSONObject("options")
                size = options.getInt("size");
            } catch (e: Exception) {
                //
            }

            handler.post {
                val activity: Activity = sys.getApp().getMain()!!

                ImagePicker.with(activity)
                    .compress(1024)         //Final image size will be less than 1 MB(Optional)
                    .maxResultSize(
                        size,
                        size
                    )
                    .crop()
                    .start()

            }
        } catch (e: Exception) {
            log.e(e.getLocalizedMessage())

            val rtn = JSONObject()
            rtn.put("status", false)
            responseJson("imagePicker", rtn)
        }
    }

    /**
     * Downloads options.url on the calling bridge thread with 15-second timeouts and answers a
     * data URI labelled image/jpeg, whatever the actual format. A missing url, a non-200 status or
     * any exception answers an empty string.
     */
    fun getImage(params: JSONObject) {
        try {
            var url = "";
            try {
                val options = params.getJSONObject("options")

                url = options.getString("url");
            } catch (e: Exception) {
                //
            }

            try {
                val url2: URL = URL(url)
                val con = url2.openConnection() as HttpURLConnection
                con.setRequestMethod("GET")
                con.setConnectTimeout(15000)
                con.setReadTimeout(15000)
                con.connect()

                if (con.responseCode == HttpURLConnection.HTTP_OK) {
                    val buff = ByteArrayOutputStream()
                    con.getInputStream().use {
                        it.copyTo(buff)
                    }

                    responseString(
                        "getImage",
                        "data:image/jpeg;base64," + Base64.encodeToString(
                            buff.toByteArray(),
                            Base64.NO_WRAP
                        )
                    )
                } else {
                    responseString("getImage", "")
                }
            } catch (e: Exception) {
                log.e(e)
                responseString("getImage", "")
            }
        } catch (e: Exception) {
            log.e(e.getLocalizedMessage())
            responseString("getImage", "")
        }
    }

    /**
     * Starts an ACTION_VIEW intent for url on the handler thread. It answers true once the
     * runnable has run, even when no app could open the address.
     */
    fun openBrowser(params: JSONObject) {
        try {
            var url = "";
            try {
                url = params.getString("url")
            } catch (e: Exception) {
                //
            }

            handler.post {
                val uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri);
                val bundle = Bundle();
                bundle.putBoolean("new_window", true);
                intent.putExtras(bundle);
                try {
                    getContext().startActivity(intent);
                } catch (e: Exception) {
                    //
                }

                responseBool("openBrowser", true);
            }
        } catch (e: Exception) {
            log.e(e.getLocalizedMessage())
            responseBool("openBrowser", false);
        }
    }

    /**
     * Opens the url in a Custom Tab with its title shown and a share item. MyWebViewClient also
     * calls this for one map host. The true reply is sent after launchUrl returns.
     */
    fun openInlineBrowser(params: JSONObject) {
        try {
            var url = "";
            try {
                url = params.getString("url")
            } catch (e: Exception) {
                //
            }

            handler.post {
                val builder: CustomTabsIntent.Builder = CustomTabsIntent.Builder();
                builder.addDefaultShareMenuItem();
                builder.setShowTitle(true);

                val intent = builder.build()
                intent.launchUrl(getContext(), Uri.parse(url));

                responseBool("openInlineBrowser", true);
            }
        } catch (e: Exception) {
            log.e(e.getLocalizedMessage())
            responseBool("openInlineBrowser", false);
        }
    }

    /**
     * Finishes the main activity when one exists; errors are swallowed and nothing is answered.
     */
    fun finish(params: JSONObject) {
        try {

            if (sys.getApp().getMain() != null) {
                sys.getApp().getMain()!!.finish()
            }

        } catch (e: Exception) {
            //
        }
    }

    fun moveTaskToBack(params: JSONObject) {
        try {

            if (sys.getApp().getMain() != null) {
                sys.getApp().getMain()!!.moveTaskToBack(true)
            }

        } catch (e: Exception) {
            //
        }
    }

    /**
     * Copies message, empty if absent, to the clipboard as plain text with an empty label.
     */
    fun copyToClipboard(params: JSONObject) {
        var message = ""
        try {
            message = params.getString("message")
        } catch (e: Exception) {
            //
        }
        try {

            //クリップボードへ設定
            val clipboardManager: ClipboardManager =
                sys.getApp().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboardManager.setPrimaryClip(ClipData.newPlainText("", message))
            responseBool("copyToClipboard", true);
        } catch (e: Exception) {
            responseBool("copyToClipboard", false);
        }
    }


    /**
     * Kept in fields because, when the camera permission has to be requested first,
     * startBarcodeReader runs later and reads them at that point.
     */
    private var barcode_type: String = ""
    private var barcode_message: String = ""
    fun getBarcode(params: JSONObject) {
        try {
            barcode_type = ""
            barcode_message = ""
            try {
                barcode_type = params.getString("type")
            } catch (e: Exception) {
                //
            }
            try {
                barcode_message = params.getString("message")
            } catch (e: Exception) {
                //
            }

            //パーミッションチェック
            if (ContextCompat.checkSelfPermission(
                    getContext(),
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                //カメラ
                ActivityCompat.requestPermissions(sys.getApp().getMain()!!, arrayOf(Manifest.permission.CAMERA), MainActivity.REQUEST_CAMERA);
            } else {
                startBarcodeReader();
            }
        } catch (e: Exception) {
            log.e(e)
        }

    }

    /**
     * Launches BarcodeReaderActivity with the stored type and message; the scan result does not
     * come back through this method.
     */
    fun startBarcodeReader() {
        val intent = Intent(sys.getApp().getMain(), BarcodeReaderActivity::class.java)
        intent.putExtra("type", barcode_type)
        intent.putExtra("message", barcode_message)
        if (sys.getApp().getMain() != null) {
            sys.getApp().getMain()!!.startActivity(intent)
        }
    }

    /**
     * Opens a geo:lat,lon intent, with missing coordinates defaulting to 0.0. It answers true once
     * posted, whether or not an app handled it.
     */
    fun openMapApp(params: JSONObject) {
        try {
            var lat = 0.0
            var lon = 0.0
            try {
                lat = params.getDouble("lat")
            } catch (e: Exception) {
                //
            }
            try {
                lon = params.getDouble("lon")
            } catch (e: Exception) {
                //
            }

            handler.post {
                val uri = Uri.parse("geo:" + lat + "," + lon);
                val intent = Intent(Intent.ACTION_VIEW, uri);
                try {
                    getContext().startActivity(intent);
                } catch (e: Exception) {
                    //
                }

                responseBool("openMapApp", true);
            }
        } catch (e: Exception) {
            log.e(e.getLocalizedMessage())
            responseBool("openMapApp", false);
        }
    }

    /**
     * Crops a region of this view, given in page coordinates, and lets the user either save it to
     * the gallery or share it. Coordinates are scaled by the view width divided by web_w: with a
     * 1080 px view and web_w 360, x = 10 becomes 30 px. The whole body runs on the handler thread.
     */
    private fun shareScreen(params: JSONObject) {
        try {
            handler.post {

                var x = 0.0
                try {
                    x = params.getDouble("x")
                } catch (e: Exception) {

                }

                var y = 0.0
                try {
                    y = params.getDouble("y")
                } catch (e: Exception) {

                }

                var w = 0.0
                try {
                    w = params.getDouble("w")
                } catch (e: Exception) {

                }

                var h = 0.0
                try {
                    h = params.getDouble("h")
                } catch (e: Exception) {

                }

                var display_w = 0.0
                try {
                    display_w = params.getDouble("web_w")
                } catch (e: Exception) {

                }

                try {
                    // Bitmap生成
                    val scale = self.getWidth() / display_w
                    x *= scale
                    y *= scale
                    w *= scale
                    h *= scale
                    val bitmap = self.generateScreenShot(self, x.toInt(), y.toInt(), w.toInt(), h.toInt())

                    //ファイル名
                    var fmt = SimpleDateFormat(
                        "yyyyMMddHHmmss",
                        Locale.JAPANESE
                    )
                    val dateStr: String = fmt.format(Date())
                    val file_name = "yukiyama_share_$dateStr.jpg"

                    val list = arrayOf<String>("・ギャラリーへ保存","・アプリでシェアする")

                    val activity = sys.getApp().getMain()!!
                    AlertDialog.Builder(activity)
                        .setTitle("選択してください")
                        .setItems(
                            list
                        ) { _, i ->
                            if (i == 0) {
                                // On Android 10 and later, MediaStore writes go ahead directly.
                                // Older versions without WRITE_EXTERNAL_STORAGE park the bitmap in
                                // save_image and request the permission, and saveGallery finishes
                                // the save later.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    saveBitmap(bitmap, file_name, true)
                                } else if (ContextCompat.checkSelfPermission(
                                        activity,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    ) != PackageManager.PERMISSION_GRANTED
                                ) {
                                    //ファイル書き込み権限
                                    save_image = bitmap
                                    save_file_name = file_name
                                    save_image_is_share = true
                                    ActivityCompat.requestPermissions(
                                        activity,
                                        arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                        MainActivity.REQUEST_CODE_WRITE_EXTERNAL_STORAGE
                                    );
                                } else {
                                    saveBitmap(bitmap, file_name, true)
                                }
                            } else {
                                //アプリで開く等

                                // キャッシュ フォルダに画像ファイルを保存
                                val cacheDir = File(sys.getApp().getCacheDir(), "images")
                                cacheDir.mkdirs()
                                val myImageFile = File(cacheDir, file_name)
                                val fileOutputStream = FileOutputStream(
                                        myImageFile.absolutePath
                                    )
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream)
                                fileOutputStream.close()

                                // 画像をシェア
                                val authority = sys.getApp().getPackageName() + ".fileprovider"
                                // getUriForFile throws unless a FileProvider with this authority
                                // covers the cache/images folder; the catch below then answers
                                // false.
                                val myImage: Uri = FileProvider.getUriForFile(sys.getApp(), authority, myImageFile)


                                val shareIntent = Intent()
                                shareIntent.action = Intent.ACTION_SEND
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                shareIntent.setDataAndType(
                                    myImage,
                                    sys.getApp().getContentResolver().getType(myImage)
                                )
                                shareIntent.putExtra(Intent.EXTRA_STREAM, myImage)
                                shareIntent.putExtra(Intent.EXTRA_TEXT, "画像をシェア")
                                if (sys.getApp().getMain() != null) {
                                    sys.getApp().getMain()!!.startActivity(shareIntent)
                                }
                            }
                        }
                        .show()

                } catch (e: Exception) {
                    responseBool("shareScreen", false)
                    return@post
                }
                // True is answered as soon as the choice dialog is shown, before the user picks an
                // item; saving then sends a second shareScreen reply from saveBitmap.
                responseBool("shareScreen", true)
            }
        } catch (e: Exception) {
            log.e(e.getLocalizedMessage())
            responseBool("shareScreen", false);
        }
    }


    /**
     * Hold a pending save while the storage permission dialog is open; saveGallery consumes them
     * and cancelSaveGallery drops them.
     */
    internal var save_image: Bitmap? = null
    internal var save_file_name: String? = null
    internal var save_image_is_share: Boolean = false

    /**
     * Uses the view's drawing cache with a transparent background, copies the requested rectangle
     * and then turns the cache off. The rectangle must lie inside the view, or createBitmap
     * throws.
     */
    private fun generateScreenShot(v: View, x: Int, y: Int, w: Int, h: Int): Bitmap {
        // 背景を透過形式に変更
        v.setDrawingCacheEnabled(true);
        v.setDrawingCacheBackgroundColor(0x00000000);
        val screenBitmap = v.drawingCache
        val bitmap2 = Bitmap.createBitmap(screenBitmap, x, y, w, h)
        v.setDrawingCacheEnabled(false);
        // Bitmapを返す
        return bitmap2
    }

    /**
     * Finishes a save deferred by shareScreen, using the stored share flag; it does nothing when
     * no bitmap is pending.
     */
    fun saveGallery() {
        if (save_image != null && save_file_name != null) {
            saveBitmap(save_image!!, save_file_name!!, save_image_is_share)
            save_image = null;
            save_file_name = null;
        }
    }

    fun cancelSaveGallery() {
        save_image = null;
        save_file_name = null;
    }

    /**
     * On Android 10 and later it inserts a pending MediaStore row, writes a JPEG at quality 85
     * into it, then clears IS_PENDING. Earlier versions write quality 80 to a folder on external
     * storage and insert a MediaStore row pointing at that path. is_share decides whether the
     * reply goes to shareScreen or savePhotoLibrary.
     */
    fun saveBitmap(saveImage: Bitmap, file_name: String, is_share: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file_name)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // IS_PENDING 1 keeps the item hidden from other apps until the update below sets it
            // back to 0.
            values.put(MediaStore.Images.Media.IS_PENDING, 1)

            // Here we request our URI from MediaStore to be put into.
            val contentResolver = FacebookSdk.getApplicationContext().getContentResolver()

            val imageUri = contentResolver.insert(
                MediaStore.Images.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY
                ), values
            )!!

            try {
                sys.getApp().getContentResolver()
                    .openOutputStream(imageUri).use { it ->
                        if (it != null) {
                            saveImage.compress(Bitmap.CompressFormat.JPEG, 85, it)
                        }
                    }
            } catch (e: IOException) {
                log.e(e)
            }

            // Now prime it for publication.
            values.clear()

            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            contentResolver.update(imageUri, values, null, null)
            if (is_share) {
                responseBool("shareScreen", true);
            } else {
                responseBool("savePhotoLibrary", true);
            }
        } else {
            var outStream: FileOutputStream? = null

            // ディレクトリを作る
            val sdcard = Environment.getExternalStorageDirectory()
            val dir = File(sdcard.path + "/yukiyama/")
            try {
                if (!dir.exists()) {
                    dir.mkdir()
                }
            } catch (e: SecurityException) {
                log.e(e)
            }
            val mypath =
                "${dir.absolutePath}/${file_name}"
            try {
                outStream = FileOutputStream(mypath)
                saveImage.compress(Bitmap.CompressFormat.JPEG, 80, outStream)
                outStream.flush()
                outStream.close()
            } catch (e: IOException) {
                log.e(e)
            }
            try {
                //ギャラリーへ登録
                val values = ContentValues()
                val contentResolver: ContentResolver =
                    sys.getApp().getContentResolver()
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                values.put(MediaStore.Images.ImageColumns.TITLE, file_name)
                values.put(MediaStore.Images.Media.DATA, mypath)
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                if (is_share) {
                    responseBool("shareScreen", true);
                } else {
                    responseBool("savePhotoLibrary", true);
                }
            } catch (e: Exception) {
                log.e(e)
                if (is_share) {
                    responseBool("shareScreen", false);
                } else {
                    responseBool("savePhotoLibrary", false);
                }
            }
        }
    }

    /**
     * Sets the current screen on the activity's analytics instance on the UI thread and answers
     * true right after queueing it.
     */
    fun analyticsSetScreenName(params: JSONObject) {
        try {
            var screenName = ""
            var screenClass = ""
            try {
                screenName = params.getString("screenName")
            } catch (e: Exception) {
                //
            }
            try {
                screenClass = params.getString("screenClass")
            } catch (e: Exception) {
                //
            }

            if (sys.getApp().getMain() != null) {
                sys.getApp().getMain()!!.runOnUiThread(java.lang.Runnable {
                    sys.getApp().getMain()!!.getFirebaseAnalytics().setCurrentScreen(
                        sys.getApp().getMain()!!,
                        screenName,
                        screenClass
                    );
                })
            }

            responseBool("analyticsSetScreenName", true)
        } catch (e: Exception) {
            responseBool("analyticsSetScreenName", false)
            log.e(e)
        }
    }

    fun analyticsLogEvent(params: JSONObject) {
        try {
            var eventName = ""
            try {
                eventName = params.getString("eventName")
            } catch (e: Exception) {
                //
            }

            if (sys.getApp().getMain() != null) {
                val bundle = Bundle()
                try {
                    val parameters = params.getJSONObject("parameters")

                    // Every parameter is stored as a string, because getString converts numbers
                    // and booleans to their text form.
                    val iter = parameters.keys()
                    while (iter.hasNext()) {
                        val key = iter.next()
                        bundle.putString(key, parameters.getString(key))
                    }
                } catch (e: Exception) {
                    log.e(e)
                }

                sys.getApp().getMain()!!.runOnUiThread(java.lang.Runnable {
                    sys.getApp().getMain()!!.getFirebaseAnalytics().logEvent(eventName, bundle);
                })
            }

            responseBool("analyticsLogEvent", true)
        } catch (e: Exception) {
            responseBool("analyticsLogEvent", false)
            log.e(e)
        }
    }


    /////////////////
    // チェックイン中ファイル
    var gps_file: File? = null
    var gps_file_path = ""
    /**
     * Byte position in the current GPS log up to which the server has accepted data. It is saved
     * per file name in the local_gpslog preferences.
     */
    private var sent_gps_log_offset:Int = 0
    /**
     * Check-in identity. Uploads and auto checkout run only while all three ids are positive, and
     * the log file name is user_skiarea_checkin.csv.
     */
    var user_id = 0
    var skiarea_id = 0
    var checkin_id = 0
    var token:String = ""
    /**
     * Unix time in seconds after which uploadGeodata checks the user out; 0 means no limit.
     */
    var checkin_limit:Int = 0
    var update_location_url:String = ""
    var checkout_url:String = ""
    /**
     * Also the key suffix for the saved offset. checkRestGeodata, getLocalGeodata, sendRestGeodata
     * and deleteRestGeodataExec overwrite it, so later offset reads and writes use whichever file
     * was named last.
     */
    var gps_file_name:String = ""
    var is_checkin_energy_saving = false
    /**
     * Area rectangle in degrees: top and bottom are latitudes, right and left are longitudes.
     * Fixes outside it are not logged and count toward auto checkout.
     */
    var location_top:Double = 0.0
    var location_bottom:Double = 0.0
    var location_right:Double = 0.0
    var location_left:Double = 0.0
    /**
     * Running maximum speed in m/s and summed distance in metres; both are sent as headers with
     * each upload.
     */
    var max_speed = 0.0f
    var slide_distance = 0.0f

    private var last_upload_time:Long = 0
    private var is_send_location = false

    var enter_background_time:Long = 0
    private var is_auto_checkout = false

    /**
     * System time of the last fix that passed the 2-second rate check.
     */
    var lastUpdateTime: Long = 0;
    /**
     * The last three kept fixes, newest first. pre_location feeds the spike, acceleration and
     * distance calculations.
     */
    private var pre_location: Location? = null
    private var pre2_location: Location? = null
    private var pre3_location: Location? = null

    /**
     * -1 means there is no previous speed, which turns off the acceleration check.
     */
    private var pre_speed: Float = -1.0f
    private var location_skip_cnt = 0 //位置情報スパイク対応
    private var location_stack: ArrayList<String> = arrayListOf()

    /**
     * Builds the log path from the current ids, creates gps_log if needed, points gps_file at the
     * path without creating the file, and loads the saved offset. An empty or absent file resets
     * the offset to 0, so data written to a fresh file is not skipped.
     */
    fun initGpsLog() {

        self.gps_file_name = self.user_id.toString() + '_' + self.skiarea_id.toString() + '_' + self.checkin_id.toString() + ".csv"

        try {

            val files = sys.getApp().getFilesDir();
            val log_dir = File(files, "gps_log");

            if (!log_dir.exists()) {
                if (!log_dir.mkdir()) {
                    //失敗
                    log.e("ディレクトリ作成失敗")
                }
            }

            self.gps_file_path = log_dir.getAbsolutePath() + '/' + self.gps_file_name
            self.gps_file = File(self.gps_file_path)

            //送信済み位置取得
            self.sent_gps_log_offset = loadSentGpsLogOffset()

            if (self.gps_file!!.length() < 1) {
                self.sent_gps_log_offset = 0
            }
        } catch (e: Exception) {
            log.e(e)
        }
    }

    /**
     * Reads the key sent_gps_log_offset: plus the current gps_file_name, and returns 0 when
     * nothing is stored.
     */
    fun loadSentGpsLogOffset(): Int {
        var offset = 0
        try {
            val pref = sys.getApp().getSharedPreferences("local_gpslog", Activity.MODE_PRIVATE)
            offset = pref.getInt("sent_gps_log_offset:" + self.gps_file_name, 0)
        } catch (e: Exception) {
            log.e(e)
        }
        return offset;
    }

    fun saveSentGpsLogOffset(offset: Int) {
        try {
            //送信済み位置保存
            val pref = sys.getApp().getSharedPreferences("local_gpslog", Activity.MODE_PRIVATE)
            val editor = pref.edit()
            editor.putInt("sent_gps_log_offset:" + self.gps_file_name, offset)
            editor.apply()
        } catch (e: Exception) {
            log.e(e)
        }
    }

    fun closeGpsLog() {
    }

    /**
     * Appends one record, preceded by a newline only when the file already has content. The file
     * therefore never ends with a newline and has none before its first line. appendText creates
     * the file when it is missing.
     */
    fun addGpsLog(log_str: String) {

        if (self.gps_file == null) {
            return
        }
        if (!log_str.isEmpty()) {
            if (self.gps_file!!.length() > 0) {
                self.gps_file!!.appendText("\n")
            }
            self.gps_file!!.appendText(log_str)
        }
    }

    /**
     * Returns every byte after sent_gps_log_offset, read in 1 KB chunks. An offset past the end
     * gives an empty array, and a missing file throws from FileInputStream.
     */
    fun readSendData(): ByteArray? {
        if (self.gps_file == null) {
            return null
        }

        val chunkSize = 1024
        val buffer = ByteArray(chunkSize)

        val output = ByteArrayOutputStream()

        val inputStream = FileInputStream (self.gps_file)
        inputStream.skip(self.sent_gps_log_offset.toLong())

        // read the source file
        while (true) {
            val bytesRead = inputStream.read(buffer)
            if(bytesRead < 0){
                break // no more bytes can be read
            }
            output.write(buffer, 0, bytesRead)
        }
        // close the file
        inputStream.close()

        return output.toByteArray()

    }

    /**
     * Truncates the current file to zero bytes and leaves the saved offset as it is; initGpsLog
     * resets the offset later when it finds the file empty.
     */
    fun deleteAllGpsLog() {
        if (self.gps_file == null) {
            return
        }

        self.gps_file!!.writeBytes(byteArrayOf())
    }

    /**
     * Answers whether the named check-in's log has bytes past its saved offset. Example: after a
     * full send of a 500-byte file the offset is 501, the remainder is -1, and it answers false;
     * with offset 300 it answers true. A parse error answers nothing.
     */
    fun checkRestGeodata(params: JSONObject) {
        try {
            val user_id: Int = params.getInt("user_id")
            val skiarea_id: Int = params.getInt("skiarea_id")
            val checkin_id: Int = params.getInt("checkin_id")

            self.gps_file_name = user_id.toString() + '_' + skiarea_id.toString() + '_' + checkin_id.toString() + ".csv"

            val files = sys.getApp().getFilesDir()
            val log_dir = File(files, "gps_log")
            self.gps_file_path = log_dir.getAbsolutePath() + '/' + self.gps_file_name
            val file: File = File(self.gps_file_path)

            if (!file.exists()) {
                responseBool("checkRestGeodata", false)
                return
            }

            val offset = loadSentGpsLogOffset()

            // ファイルに書き込まれているサイズ（送信済み+送信待ち）
            var total_size: Int = file.length().toInt()

            //残りサイズ
            val size = total_size - offset

            if (size > 0) {
                responseBool("checkRestGeodata", true)
            } else {
                responseBool("checkRestGeodata", false)
            }
        } catch (e: Exception) {
            log.e(e)
        }
    }

    /**
     * Deletes the named check-in's log and stores offset 0 under that name.
     */
    fun deleteRestGeodataExec(user_id: Int, skiarea_id: Int, checkin_id: Int) {
        try {
            self.gps_file_name = user_id.toString() + '_' + skiarea_id.toString() + '_' + checkin_id.toString() + ".csv"

            val files = sys.getApp().getFilesDir()

            val log_dir = File(files, "gps_log")
            self.gps_file_path = log_dir.getAbsolutePath() + '/' + self.gps_file_name

            val file = File(self.gps_file_path)
            if (file.exists()) {
                file.delete()
            }

            //送信済み位置保存
            self.saveSentGpsLogOffset(0)
        } catch (e: Exception) {
            log.e(e)
        }
    }

    /**
     * Returns the unsent tail of a check-in's log as UTF-8 text, which begins at a record because
     * the offset already skips the separator. It answers empty when the file is absent or reading
     * fails.
     */
    fun getLocalGeodata(params: JSONObject) {
        try {
            val user_id: Int = params.getInt("user_id")
            val skiarea_id: Int = params.getInt("skiarea_id")
            val checkin_id: Int = params.getInt("checkin_id")

            self.gps_file_name = user_id.toString() + '_' + skiarea_id.toString() + '_' + checkin_id.toString() + ".csv"

            val files = sys.getApp().getFilesDir()
            val log_dir = File(files, "gps_log")
            self.gps_file_path = log_dir.getAbsolutePath() + '/' + self.gps_file_name
            val file: File = File(self.gps_file_path)

            if (!file.exists()) {
                responseString("getLocalGeodata", "")
                return;
            }

            val offset = loadSentGpsLogOffset()

            val chunkSize = 1024
            val buffer = ByteArray(chunkSize)

            val output = ByteArrayOutputStream()

            val inputStream = FileInputStream(file)
            inputStream.skip(offset.toLong())

            // read the source file
            while (true) {
                val bytesRead = inputStream.read(buffer)
                if (bytesRead < 0) {
                    break // no more bytes can be read
                }
                output.write(buffer, 0, bytesRead)
            }

            // close the file
            inputStream.close()

            val data = output.toByteArray()

            responseString("getLocalGeodata", data.toString(Charsets.UTF_8))
        } catch (e: Exception) {
            log.e(e)
            responseString("getLocalGeodata", "");
        }
    }

    /**
     * Uploads the unsent tail of a named check-in's log. The page calls it with is_api true and
     * gets a JSON reply; auto checkout calls it with false and uses only the result. A missing
     * file counts as success. On HTTP 200 it saves offset plus bytes plus 1; other statuses and
     * exceptions return false. user_id is read outside the try, so a missing user_id throws to the
     * caller.
     */
    fun sendRestGeodata(params: JSONObject, is_api: Boolean): Boolean {
        val user_id: Int = params.getInt("user_id")
        val skiarea_id: Int?
        val checkin_id: Int?
        val token: String?
        val update_location_url: String?
        var now_offset: Int = 0
        var rtn = JSONObject()
        var message: String = ""
        try {
            skiarea_id = params.getInt("skiarea_id")
            checkin_id = params.getInt("checkin_id")
            token = params.getString("token")
            update_location_url = params.getString("update_location_url")

            self.gps_file_name = user_id.toString() + '_' + skiarea_id.toString() + '_' + checkin_id.toString() + ".csv"

            val files = sys.getApp().getFilesDir()
            val log_dir = File(files, "gps_log")
            self.gps_file_path = log_dir.getAbsolutePath() + '/' + self.gps_file_name
            val file: File = File(self.gps_file_path)

            message = "user_id:" + user_id + ", checkin_id:" + checkin_id

            if (!file.exists()) {
                if (is_api) {
                    val rtn = JSONObject()
                    rtn.put("status", true)
                    rtn.put("message", "")
                    responseJson("sendRestGeodata", rtn)

                    return true
                } else {
                    return true
                }
            }

            val offset = loadSentGpsLogOffset()

            now_offset = offset

            val chunkSize = 1024
            val buffer = ByteArray(chunkSize)

            val output = ByteArrayOutputStream()

            val inputStream = FileInputStream (file)
            inputStream.skip(offset.toLong())

            // read the source file
            while (true) {
                val bytesRead = inputStream.read(buffer)
                if(bytesRead < 0){
                    break // no more bytes can be read
                }
                output.write(buffer, 0, bytesRead)
            }

            // close the file
            inputStream.close()

            // The +1 matches uploadGeodata and steps over the newline that separates the last sent
            // record from the next one.
            now_offset = (offset + output.size() + 1)

            val data = output.toByteArray()

            val con = URL(update_location_url).openConnection() as HttpURLConnection
            con.setRequestMethod("POST")
            con.setConnectTimeout(60000)
            con.setReadTimeout(60000)
            con.setRequestProperty("UserId", user_id.toString())
            con.setRequestProperty("SkiareaId", skiarea_id.toString())
            con.setRequestProperty("CheckinId", checkin_id.toString())
            con.setRequestProperty("Token", token.toString())
            // Max speed and distance come from the tracking fields, not from params.
            con.setRequestProperty("MaxSpeed", max_speed.toString())
            con.setRequestProperty("SlideDistance", slide_distance.toString())
            con.setDoOutput(true)
            con.connect()

            val os = con.getOutputStream();
            os.write(data);
            os.flush()

            if (con.responseCode == HttpURLConnection.HTTP_OK) {
                //送信済み位置保存
                saveSentGpsLogOffset(now_offset)

                if (is_api) {
                    rtn = JSONObject()
                    rtn.put("status", true)
                    rtn.put("message", "")
                    responseJson("sendRestGeodata", rtn)
                }

                return true
            } else {
                if (is_api) {
                    message += ">1 " + con.responseMessage
                    rtn = JSONObject()
                    rtn.put("status", false)
                    rtn.put("message", message)
                    responseJson("sendRestGeodata", rtn)
                }
            }
        } catch (e: Exception) {
            log.e(e)
            if (is_api) {
                message += ">2 " + e.getLocalizedMessage()
                rtn = JSONObject()
                rtn.put("status", false)
                rtn.put("message", message)
                responseJson("sendRestGeodata", rtn)
                return false;
            } else {
                if (is_api) {
                    responseBool("sendRestGeodata", true)
                }
                return false;
            }
        }

        return false
    }

    /**
     * Requests an in-app review flow and launches it on the main activity. True is answered when
     * the launched flow completes; false only when the request itself fails or throws.
     */
    fun callStoreReview(params: JSONObject) {
        try {
            val manager = ReviewManagerFactory.create(getContext())
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener {
                if (it.isSuccessful) {
                    val reviewInfo = it.result
                    val flow = manager.launchReviewFlow(sys.getApp().getMain()!!, reviewInfo)
                    flow.addOnCompleteListener {
                        self.responseBool("callStoreReview", true)
                    }
                } else {
                    self.responseBool("callStoreReview", false)
                }
            }
        } catch (e: Exception) {
            responseBool("callStoreReview", false)
            log.e(e)
        }
    }

    /**
     * On a new thread it downloads data.image_url, decodes it, and saves it as a timestamped JPEG.
     * That goes through MediaStore on Android 10 and later, or through a file plus a media scan
     * before that. It answers true or false.
     */
    fun savePhotoLibrary(params: JSONObject) {
        try {
            thread {
                try {
                    val data = params.getJSONObject("data")

                    val url = data.getString("image_url");//url取得

                    val image = URL(url) // 画像URL
                    // If the data cannot be decoded, the later compress call throws and the outer
                    // catch answers false.
                    val image_bitmap = image.openStream().use { BitmapFactory.decodeStream(it) } // 画像bitmap

                    // ファイル名の日付用
                    val sdf = SimpleDateFormat(
                        "yyyyMMddHHmmss",
                        Locale.JAPANESE
                    )
                    val dateStr = sdf.format(Date())
                    val file_name = "$dateStr.jpg"

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val values = ContentValues()
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, file_name)
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                        values.put(MediaStore.Images.Media.IS_PENDING, 1)

                        // Here we request our URI from MediaStore to be put into.
                        val contentResolver = FacebookSdk.getApplicationContext().getContentResolver()

                        val imageUri = contentResolver.insert(
                            MediaStore.Images.Media.getContentUri(
                                MediaStore.VOLUME_EXTERNAL_PRIMARY
                            ), values
                        )!!

                        try {
                            contentResolver
                                .openOutputStream(imageUri).use { it ->
                                    if (it != null) {
                                        image_bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it)
                                    }
                                }
                        } catch (e: IOException) {
                            log.e(e)
                        }

                        // Now prime it for publication.
                        values.clear()

                        values.put(MediaStore.Images.Media.IS_PENDING, 0)
                        contentResolver.update(imageUri, values, null, null)

                        responseBool("savePhotoLibrary", true);
                    } else {
                        // ディレクトリを作る
                        val sdcard = Environment.getExternalStorageDirectory()
                        val dir = File(sdcard.path + "/yukiyama/")
                        try {
                            if (!dir.exists()) {
                                dir.mkdir()
                            }
                        } catch (e: SecurityException) {
                            log.e(e)
                        }

                        val path = dir.absolutePath + "/" + file_name
                        try {
                            val fileOutputStream = FileOutputStream(File(path))
                            image_bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream)
                            fileOutputStream.close()
                        } catch (e: IOException) {
                            log.e(e)
                            responseBool("savePhotoLibrary", false);
                            return@thread
                        }

                        //ギャラリーへ登録
                        MediaScannerConnection.scanFile(
                            getContext(),
                            arrayOf(path),
                            arrayOf("image/jpeg"),
                            null
                        )

                        responseBool("savePhotoLibrary", true);
                    }
                } catch (e: Exception) {
                    log.e(e)
                    responseBool("savePhotoLibrary", false);
                }
            }
        } catch (e: Exception) {
            responseBool("savePhotoLibrary", false)
            log.e(e)
        }
    }

    /**
     * One-tile cache for getElevationExec: the decoded bitmap of the last tile read and its path.
     * Reading a different tile recycles the old bitmap.
     */
    private var tilePath: String? = null;
    private var tileBmp: Bitmap? = null;
    /**
     * Downloads the zoom-14 tiles covering a bounding box into saveDir/map/14/x/y.png, skipping
     * any already on disk, then answers getElevationTile true even if some downloads failed. As a
     * nested class, not an inner one, it reaches the view only through hybridWebView. All fields
     * must be set before start().
     */
    class RouteMapDownloadThread : Thread() {
        var latMax = 0.0;
        var latMin = 0.0;
        var lonMax = 0.0;
        var lonMin = 0.0;
        var saveDir: File = File("");

        var skiarea_id: Int = 0;

        var con: Context? = null;

        var hybridWebView: HybridWebView? = null;

        override fun run() {
            try {

                val zoom = 14;

                // Slippy-map tile indices at 2^14 = 16384 tiles per axis: x comes from longitude
                // and y from latitude through the Mercator formula, so the northern edge gives the
                // smallest y. Example: lon 138.0 gives (318/360)·16384 = 14472.5, floored to
                // 14472.
                val xMinTileNum =
                    floor((lonMin + 180) / 360 * 2.0.pow(zoom)).toInt();//西
                val yMinTileNum = floor(
                    (1 - ln(tan(ComLib.deg2rad(latMax)) + 1 / cos(
                        ComLib.deg2rad(latMax)
                    )) / PI) / 2 * 2.0.pow(zoom)
                ).toInt();//北

                var xMaxTileNum =
                    floor((lonMax + 180) / 360 * 2.0.pow(zoom)).toInt();//東
                var yMaxTileNum = floor(
                    (1 - ln(tan(ComLib.deg2rad(latMin)) + 1 / cos(
                        ComLib.deg2rad(latMin)
                    )) / PI) / 2 * 2.0.pow(zoom)
                ).toInt();//南

                //周辺のタイル読み込み
                xMaxTileNum += 1;
                // With the box's own tiles spanning x 14472 to 14475, these loops now cover 14472
                // to 14476, and likewise one extra row.
                yMaxTileNum += 1;

                val dir = File(saveDir, "map/$zoom");
                //フォルダ生成
                if (dir.exists() || dir.mkdirs()) {
                    for (xNum: Int in xMinTileNum..xMaxTileNum) {

                        //xの階層ディレクトリを作成
                        val dir2 = File(dir, "$xNum");
                        if (!dir2.exists()) {
                            //フォルダ生成
                            if (!dir2.mkdirs()) {
                                //失敗
                                continue
                            }
                        }

                        for (yNum: Int in yMinTileNum..yMaxTileNum) {

                            val url =
                                System.getProperty("yukiyama.cdn_url", "https://cdn.app-backend.example") + "/elevation_map/$zoom/$xNum/$yNum.png";

                            //画像名
                            val imageFile = File(saveDir, "map/" + zoom + "/" + xNum + "/" + yNum + ".png");

                            //DL済みチェック
                            if (imageFile.exists()) {
                                continue;
                            }

                            try {
                                // The blocking request runs on this download thread. A non-2xx
                                // status leaves no file, so that tile is fetched again on the next
                                // call.
                                val (_, res, _) = url.httpGet().response();

                                if (res.statusCode in 200..299) {
                                    //保存
                                    val stream = FileOutputStream(imageFile);
                                    stream.write(res.data);
                                    stream.close();
                                } else {
                                    continue
                                }
                            } catch (e: Exception) {
                                log.e(e)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                log.e(e)
            }

            // Always answers true, including after an outer exception.
            hybridWebView?.responseBool("getElevationTile", true)
        }
    }

    /**
     * Creates elevation_tile/<skiarea_id> under the app's files directory and starts the download
     * thread for the given bounds; the success reply comes from that thread. A failure to create
     * either directory answers false, and a parse error answers nothing.
     */
    fun getElevationTile(params: JSONObject) {
        try {
            val skiarea_id = params.getInt("skiarea_id")
            val top = params.getDouble("location_top")
            val bottom = params.getDouble("location_bottom")
            val right = params.getDouble("location_right")
            val left = params.getDouble("location_left")

            val files = sys.getApp().getFilesDir();
            val log_dir = File(files, "elevation_tile");

            if (!log_dir.exists()) {
                if (!log_dir.mkdir()) {
                    //失敗
                    log.e("ディレクトリ作成失敗")

                    responseBool("getElevationTile", false);
                    return;
                }
            }

            val skiarea_dir = File(log_dir, "" + skiarea_id);
            if (!skiarea_dir.exists()) {
                if (!skiarea_dir.mkdir()) {
                    //失敗
                    log.e("ディレクトリ作成失敗")

                    responseBool("getElevationTile", false);
                    return;
                }
            }

            val download = RouteMapDownloadThread();
            download.latMax = top;
            download.latMin = bottom;
            download.lonMax = right;
            download.lonMin = left;
            download.saveDir = skiarea_dir;
            download.con = sys.getApp()
            download.skiarea_id = skiarea_id;
            download.hybridWebView = this;
            download.start();
        } catch (e: Exception) {
            log.e(e)
        }
    }

    /**
     * Answers the tile elevation as a string, or 0.0 when no tile exists; a parse failure answers
     * false.
     */
    fun getElevation(params: JSONObject) {
        try {
            val lat = params.getDouble("lat")
            val lon = params.getDouble("lon")

            val hei = getElevationExec(lat, lon, 0.0)

            responseString("getElevation", hei.toString());
        } catch (e: Exception) {
            responseBool("getElevation", false);
        }
    }

    /**
     * Looks up the height at a point in the tiles of the current skiarea_id field. It computes
     * global pixel coordinates at zoom 14, picks tile floor(pixel / 256), reads the pixel at pixel
     * mod 256, and decodes its colour. It returns defHei when the tile is missing, when the pixel
     * is the invalid marker, or when anything throws.
     */
    fun getElevationExec(lat: Double, lon: Double, defHei: Double): Double {
        try {
            val tile_size = 256
            val LatRad = ComLib.deg2rad(lat)    // 緯度Rad
            val LonRad = ComLib.deg2rad(lon)    // 経度Rad
            val ZLev = 14   // ズームレベル

            // ズームレベル14でのピクセル座標
            val PixelX = (LonRad + PI) * 40.743665431525 * 2.0.pow(ZLev)
            val PixelY = (ln((sin(LatRad) + 1.0) / (1.0 - sin(LatRad))) * -20.3718327157625 + 128.0) * 2.0.pow(ZLev)

            // For ski area 5 and tile (14472, 6400) the path is
            // files/elevation_tile/5/map/14/14472/6400.png, which is where RouteMapDownloadThread
            // saves that tile.
            val filePath = File(sys.getApp().getFilesDir(), "elevation_tile").absolutePath + "/" + skiarea_id + "/map/14/" + floor(PixelX / tile_size).toInt() + "/" + floor(PixelY / tile_size).toInt() + ".png"
            val fileName = File(filePath)
            if (!fileName.exists()) {
                return defHei
            }

            if (tilePath != null && tilePath != filePath) {
                tilePath = null;
                if (tileBmp != null) {
                    tileBmp!!.recycle();
                    tileBmp = null;
                }
            }

            if (tileBmp == null) {
                tileBmp = BitmapFactory.decodeFile(filePath);
                tilePath = filePath;
            }

            // Example: a PixelX of 3704968.7 floors to 3704968, which is in tile 14472 (14472 ×
            // 256 = 3704832), at in-tile x = 136.
            val pixcelX2 = (floor(PixelX) % tile_size).toInt()
            val pixcelY2 = (floor(PixelY) % tile_size).toInt()
            val pixel = tileBmp!!.getPixel(pixcelX2, pixcelY2)
            val r = Color.red(pixel)
            val g = Color.green(pixel)
            val b = Color.blue(pixel)

            // 無効値
            if (r == 128 && g == 0 && b == 0) {
                return defHei
            }

            // RGB forms a 24-bit value in hundredths of a metre, and values from 2^23 upward are
            // negative in two's complement. Example: (0, 3, 232) is 1000, giving 10.0 m; (255,
            // 255, 156) is 16777116, minus 16777216 gives -100, so -1.0 m.
            var hei = r * 65536 + g * 256 + b
            if (hei >= 8388608) hei -= 16777216
            val meter = if (hei == -8388608) 0.0 else hei * 0.01

            return (floor(meter * 100) / 100)//cm単位
        } catch (e: Exception) {
            log.e(e);
            return defHei;
        }
    }

    /**
     * Queries one subscription product, the first id in product_ids, and keeps its ProductDetails.
     * Each base plan's offer goes into subscriptionOfferDetails for purchaseProduct, and the reply
     * lists the first pricing phase of every plan. The billing period fills both title and
     * subscriptionPeriod.
     */
    fun getProductsInfo(jSONObject: JSONObject) {

        try {

            val product_id = jSONObject.getJSONArray("product_ids").get(0).toString()

            val productList = ArrayList<JSONObject>()

            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(product_id)
                            .setProductType(BillingClient.ProductType.SUBS) // 定期購読の場合は"subs"
                            .build()
                    )
                ).build()


            billingClient.queryProductDetailsAsync(
                params
            ) { billingResult, productDetailsList ->

                if (productDetailsList!!.size > 0) {

                    // Only the first returned product is kept, and purchaseProduct uses it for
                    // whatever base plan id it is given.
                    productDetails = productDetailsList!![0]

                    // 定期購読の各プランの詳細情報を取得
                    val offerDetails = productDetailsList[0].subscriptionOfferDetails
                    // 各定期購読の基本情報を表示
                    offerDetails?.forEachIndexed { _, plan ->
                        subscriptionOfferDetails.put(
                            plan.basePlanId!!,
                            plan
                        )

                        val productObject = JSONObject()
                        productObject.put("identifier", plan.basePlanId)
                        productObject.put("title", plan.pricingPhases.pricingPhaseList[0].getBillingPeriod())
                        productObject.put("description", "")
                        productObject.put("price", plan.pricingPhases.pricingPhaseList[0].getFormattedPrice())
                        productObject.put("subscriptionPeriod", plan.pricingPhases.pricingPhaseList[0].getBillingPeriod())

                        productList.add(productObject)
                    }

                    val rtn = JSONObject()
                    rtn.put("status", true)
                    rtn.put("products", JSONArray(productList));

                    responseJson("getProductsInfo", rtn)
                } else {
                    val rtn = JSONObject()
                    rtn.put("status", false)
                    rtn.put("error", "No productDetailsList")

                    responseJson("getProductsInfo", rtn)
                }
            }

        } catch (e: Exception) {

            val rtn = JSONObject()
            rtn.put("status", false)
            rtn.put("error", e.getLocalizedMessage())

            responseJson("getProductsInfo", rtn)

        }
    }

    /**
     * Looks up the offer by product_id, a base plan id stored by getProductsInfo, then queries
     * existing subscriptions. If one exists, the first is reported as purchased and acknowledged
     * when needed; otherwise the billing flow is launched, and the result arrives through
     * purchaseUpdateListener. Without a prior getProductsInfo, the !! lookups throw and status
     * false is answered.
     */
    fun purchaseProduct(jSONObject: JSONObject) {
        try {

            val product_id = jSONObject.getString("product_id")

            val offerDetail = subscriptionOfferDetails.get(product_id)

            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails!!)
                    .setOfferToken(offerDetail!!.offerToken)
                    .build()
            )

            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId("unused")
                .setObfuscatedProfileId(product_id)

            val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()

            billingClient.queryPurchasesAsync(
                queryPurchasesParams
            ) { billingResult, purchaseList ->

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchaseList.isNotEmpty()) {
                    //購入済み
                    val pur = purchaseList[0]
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

                    val rtn = JSONObject()
                    rtn.put("status", true)
                    rtn.put("productId", pur.getPackageName())
                    rtn.put("purchaseDate", sdf.format(Date(pur.getPurchaseTime())))
                    rtn.put("receipt", pur.getPurchaseToken())
                    rtn.put("transactionId", pur.getOrderId())
                    rtn.put("originalTransactionId", getOriginalTransactionId(pur.getOrderId()))

                    responseJson("purchaseProduct", rtn)

                    //acknowledge
                    if (pur.isAcknowledged == false) {
                        acknowledgePurchase(pur)
                    }
                } else {
                    billingClient.launchBillingFlow(sys.getApp().getMain()!!, billingFlowParams.build())
                }

            }

        } catch (e: Exception) {
            val rtn = JSONObject()
            rtn.put("status", false)
            rtn.put("error", e.getLocalizedMessage())
            responseJson("purchaseProduct", rtn)
        }
    }

    /**
     * Reports purchased with the first subscription's details. When the query fails or returns
     * none, it answers status true with result expired.
     */
    fun verifySubscription(jSONObject: JSONObject) {
        try {

            jSONObject.getString("product_id")

            val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()

            billingClient.queryPurchasesAsync(
                queryPurchasesParams
            ) { billingResult, purchase ->

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchase.isNotEmpty()) {
                    //購入済み
                    val pur = purchase[0]
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

                    val rtn = JSONObject()
                    rtn.put("status", true)
                    rtn.put("result", "purchased")
                    rtn.put("purchaseDate", sdf.format(Date(pur.getPurchaseTime())))
                    rtn.put("expiryDate", sdf.format(Date(pur.getPurchaseTime())))
                    rtn.put("receipt", pur.getPurchaseToken())
                    rtn.put("transactionId", pur.getOrderId())
                    rtn.put("originalTransactionId", getOriginalTransactionId(pur.getOrderId()))

                    responseJson("verifySubscription", rtn)

                    //acknowledge
                    if (pur.isAcknowledged == false) {
                        acknowledgePurchase(pur)
                    }
                } else {
                    val rtn = JSONObject()
                    rtn.put("status", true)
                    rtn.put("result", "expired")
                    responseJson("verifySubscription", rtn)
                }

            }

        } catch (e: Exception) {
            log.e(e)

            val rtn = JSONObject()
            rtn.put("status", false)
            rtn.put("error", e.getLocalizedMessage())
            responseJson("verifySubscription", rtn)
        }
    }

    /**
     * Always answers status true without querying billing.
     */
    fun restorePurchases(jSONObject: JSONObject) {
        val rtn = JSONObject()
        rtn.put("status", true)

        responseJson("restorePurchases", rtn)
    }




    ////////////////
    // playストア決済
    //
    // In-app purchase connection to the Google Play Billing service
    private var autosubscriptionSkuDetails: SkuDetails? = null
    /**
     * Set true once the billing connection reports OK.
     */
    private var isBillingSetup: Boolean = false
    private lateinit var billingClient: BillingClient

    private var productDetails : ProductDetails? = null
    /**
     * Keyed by base plan id; a later offer with the same base plan replaces an earlier one.
     */
    private val subscriptionOfferDetails = mutableMapOf<String, ProductDetails.SubscriptionOfferDetails>()

    /**
     * Built lazily, so the same listener serves every client that billingSetup creates. An OK
     * result reports the first purchase and acknowledges it when needed. Any other code, including
     * user cancellation, reports status false with the debug message.
     */
    private val purchaseUpdateListener by lazy {
        PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                val pur  = purchases!![0];
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

                val rtn = JSONObject()
                rtn.put("status", true)
                rtn.put("productId", pur.getPackageName())
                rtn.put("purchaseDate", sdf.format(Date(pur.getPurchaseTime())))
                rtn.put("receipt", pur.getPurchaseToken())
                rtn.put("transactionId", pur.getOrderId())
                rtn.put("originalTransactionId", getOriginalTransactionId(pur.getOrderId()))

                responseJson("purchaseProduct", rtn)

                //acknowledge
                if (pur.isAcknowledged == false) {
                    acknowledgePurchase(pur)
                }
            } else {
                val rtn = JSONObject()
                rtn.put("status", false)
                rtn.put("error", billingResult.debugMessage)
                responseJson("purchaseProduct", rtn)
            }
        }
    }

    /**
     * Ends any previous client before building a new one, so repeated ready() calls leave one
     * client at a time.
     */
    private fun billingSetup() {
        if (::billingClient.isInitialized) {
            billingClient.endConnection()
        }
        billingClient = BillingClient.newBuilder(getContext()!!)
            .setListener(purchaseUpdateListener)
            .enablePendingPurchases()
            .build()

        billingClient.startConnection(object: BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    isBillingSetup = true
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * Acknowledges the purchase by its purchase token.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener {
            it.responseCode
        }

        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener)
    }


    /**
     * Returns the order id up to the first "..". Example: ABC-123..0 gives ABC-123. A null id
     * gives an empty string, and an id without "..", or one that starts with it, is returned
     * whole.
     */
    private fun getOriginalTransactionId(orderId: String?): String {
        if (orderId != null) {
            if (orderId.indexOf("..") > 0) {
                return orderId.substring(0, orderId.indexOf(".."));
            } else {
                return orderId;
            }
        }
        return "";
    }


    inner class MyWebChromeClient() : WebChromeClient() {

        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            return super.onConsoleMessage(consoleMessage)
        }

        /**
         * Opens the link under the touch point, the hit-test extra, in an external app and returns
         * true without creating a window, so resultMsg is never sent.
         */
        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            try {
                //ブラウザで開く
                val result = view!!.getHitTestResult()
                val data = result.getExtra()
                val browser = Intent(Intent.ACTION_VIEW, Uri.parse(data))
                getContext().startActivity(browser)
            } catch (e: Exception) {
                log.e(e)
            }

            return true
        }

    }

    inner class MyWebViewClient() : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (request.getUrl().getHost() == "maps.gsi.go.jp") {
                val obj = JSONObject()
                obj.put("url", request.getUrl().toString())
                self.openInlineBrowser(obj)
                return true
            }
            val scheme = request.getUrl().getScheme()
            if (scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)) {
                //アプリ外のページはブラウザで開く
                try {
                    getContext().startActivity(Intent(Intent.ACTION_VIEW, request.getUrl()))
                } catch (e: Exception) {
                    log.e(e)
                }
                return true
            }
            return false
        }
    }

    inner class MyJavaScriptInterface() {

        @JavascriptInterface
        fun postMessage(param: String) {
            try {
                val jsonObj = JSONObject(param)
                val method = jsonObj.getString("method")

                var params: JSONObject;
                try {
                    params = jsonObj.getJSONObject("param")
                } catch (e: Exception) {
                    params = JSONObject()
                }

                if (method.equals("ready")) {
                    self.ready()
                } else if (method.equals("load")) {
                    self.load(params)
                } else if (method.equals("save")) {
                    self.save(params)
                } else if (method.equals("socialLogin")) {
                    self.socialLogin(params)
                } else if (method.equals("socialLogout")) {
                    self.socialLogout(params)
                } else if (method.equals("getLocation")) {
                    self.getLocation(params)
                } else if (method.equals("startWatchLocation")) {
                    self.startWatchLocation(params)
                } else if (method.equals("stopWatchLocation")) {
                    self.stopWatchLocation()
                } else if (method.equals("imagePicker")) {
                    self.imagePicker(params)
                } else if (method.equals("getImage")) {
                    self.getImage(params)
                } else if (method.equals("openBrowser")) {
                    self.openBrowser(params)
                } else if (method.equals("openInlineBrowser")) {
                    self.openInlineBrowser(params)
                } else if (method.equals("getDeviceInfo")) {
                    self.getDeviceInfo()
                } else if (method.equals("finish")) {
                    self.finish(params)
                } else if (method.equals("moveTaskToBack")) {
                    self.moveTaskToBack(params)
                } else if (method.equals("copyToClipboard")) {
                    self.copyToClipboard(params)
                } else if (method.equals("getBarcode")) {
                    self.getBarcode(params)
                } else if (method.equals("openMapApp")) {
                    self.openMapApp(params)
                } else if (method.equals("shareScreen")) {
                    self.shareScreen(params)
                } else if (method.equals("analyticsSetScreenName")) {
                    self.analyticsSetScreenName(params)
                } else if (method.equals("analyticsLogEvent")) {
                    self.analyticsLogEvent(params)
                } else if (method.equals("checkRestGeodata")) {
                    self.checkRestGeodata(params)
                } else if (method.equals("sendRestGeodata")) {
                    // The page's call passes is_api true, so the result comes back as a JSON
                    // reply.
                    self.sendRestGeodata(params, true)
                } else if (method.equals("getLocalGeodata")) {
                    self.getLocalGeodata(params)
                } else if (method.equals("callStoreReview")) {
                    self.callStoreReview(params)
                } else if (method.equals("savePhotoLibrary")) {
                    self.savePhotoLibrary(params)
                } else if (method.equals("getElevationTile")) {
                    self.getElevationTile(params)
                } else if (method.equals("getElevation")) {
                    self.getElevation(params)
                } else if (method.equals("getProductsInfo")) {
                    self.getProductsInfo(params)
                } else if (method.equals("purchaseProduct")) {
                    self.purchaseProduct(params)
                } else if (method.equals("verifySubscription")) {
                    self.verifySubscription(params)
                } else if (method.equals("restorePurchases")) {
                    self.restorePurchases(params)
                }

            } catch (e: Exception) {
                log.e(e.getLocalizedMessage())
            }
        }
    }
}
