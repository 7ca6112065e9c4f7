package jp.co.mirodor.yukiyama.start

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.app.Service
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.provider.FirebaseInitProvider
import jp.co.mirodor.yukiyama.MainActivity
import jp.co.mirodor.yukiyama.R
import jp.co.mirodor.yukiyama.common.AppApplication
import jp.co.mirodor.yukiyama.common.SystemController
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * Runs the app under Robolectric as Android would: launches MainActivity from its launcher intent, posts the
 * page's messages to the androidPlugin interface, plays the OS (GPS fixes, permission answers, dialogs, intents,
 * activity results, the back key, background and foreground, taps on views, links the page follows), runs the
 * services and the app's own activities it starts, and keeps what comes back, in order, in [out].
 */
class AppHost {

    companion object {
        const val PERMISSIONS = PackageManager.ACTION_REQUEST_PERMISSIONS
        const val PERMISSIONS_EXTRA = "android.content.pm.extra"
    }

    val app: AppApplication = RuntimeEnvironment.getApplication() as AppApplication
    val out = ArrayList<String>()
    private val forResult = ArrayList<Intent>()
    private val activities = ArrayList<Pair<ActivityController<out Activity>, Intent?>>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private var jsSeen = 0
    private var dialogsSeen = 0
    private var toastsSeen = 0
    private val notificationsSeen = HashSet<Int>()
    private val finishesSeen = HashSet<Activity>()

    lateinit var main: ActivityController<MainActivity>
    val mainActivity: MainActivity get() = main.get()
    val top: Activity get() = activities.last().first.get()
    /** The page's javascript: calls so far. */
    val js: List<String> get() = loads.filter { it.startsWith("javascript:") }.map { it.removePrefix("javascript:") }
    /** Every URL that the WebView loaded so far. */
    val loads: List<String> get() = synchronized(JsRecorder.calls) { ArrayList(JsRecorder.calls) }

    init {
        synchronized(JsRecorder.calls) { JsRecorder.calls.clear() }
    }

    /** The app's start: its content providers as Android creates them, then MainActivity from [intent]. */
    fun launch(intent: Intent? = null): AppHost {
        // Robolectric keeps one class loader for the tests of a class: a new start begins, as a new process does,
        // with the app's singleton and FileProvider's cache of folders empty.
        SystemController.stopAllLocation()
        SystemController.is_roaded = false
        SystemController.is_foreground_finish = false
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // The device's clock shows today, as a phone's does (Robolectric's starts in 1970).
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli())
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, app.packageName + ".firebaseinitprovider")
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, app.packageName + ".FacebookInitProvider")
        // Android shows what is copied: so does the report.
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.addPrimaryClipChangedListener { out.add("clipboard " + clipboard.primaryClip?.getItemAt(0)?.text) }
        val launch = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        main = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        activities.add(main to null)
        settle()
        return this
    }

    /** A message from the page, posted to androidPlugin as the page posts it. */
    fun post(json: String) {
        val plugin = shadowOf(mainActivity.webView).getJavascriptInterface("androidPlugin")
        plugin.javaClass.getMethod("postMessage", String::class.java).invoke(plugin, json)
        settle()
    }

    /** Lets [ms] pass on the main looper's clock while background threads run (for up to two seconds of real time). */
    fun waitMs(ms: Long) {
        val step = maxOf(100L, ms / 50)
        val sleep = maxOf(5L, minOf(ms, 2000L) * step / maxOf(ms, 1L))
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, step)))
            Thread.sleep(sleep)
            pump()
            left -= step
        }
        settle()
    }

    /** Runs what is due now, waiting a little for background threads to hand on their results. */
    fun settle() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idle()
            pump()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        pump()
    }

    /** A GPS fix, a second after the last step (the location service asks for one a second). */
    fun gps(lat: Double, lon: Double, accuracy: Float = 10f, speed: Float = 0f, bearing: Float = 0f, altitude: Double = 0.0) {
        waitMs(1000)
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = lat
        location.longitude = lon
        location.accuracy = accuracy
        location.speed = speed
        location.bearing = bearing
        location.altitude = altitude
        location.time = System.currentTimeMillis()
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        settle()
    }

    /** Answers the pending permission request, as the system's permission screen does. */
    fun permission(grant: Boolean) {
        val request = forResult.removeAt(forResult.indexOfLast { it.action == PERMISSIONS })
        val names = request.getStringArrayExtra("$PERMISSIONS_EXTRA.REQUEST_PERMISSIONS_NAMES")!!
        if (grant) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra("$PERMISSIONS_EXTRA.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("$PERMISSIONS_EXTRA.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result })
        shadowOf(top).receiveResult(request, Activity.RESULT_OK, data)
        settle()
    }

    private fun dialog(): Dialog = ShadowDialog.getShownDialogs().last { it.isShowing }

    /** Clicks a button of the dialog on screen: "positive", "negative" or "neutral". */
    fun clickButton(which: String) {
        val button = when (which) { "negative" -> Dialog.BUTTON_NEGATIVE; "neutral" -> Dialog.BUTTON_NEUTRAL; else -> Dialog.BUTTON_POSITIVE }
        when (val d = dialog()) {
            is AlertDialog -> d.getButton(button).performClick()
            is android.app.AlertDialog -> d.getButton(button).performClick()
        }
        settle()
    }

    /** Clicks item [index] of the list in the dialog on screen. */
    fun clickItem(index: Int) {
        val list = listView(dialog()) ?: throw IllegalStateException("no list on screen")
        list.performItemClick(list.adapter.getView(index, null, list), index, list.adapter.getItemId(index))
        settle()
    }

    /** A new intent for the running MainActivity. */
    fun newIntent(intent: Intent) {
        main.newIntent(intent)
        settle()
    }

    /** The result of the activity that was started last for a result; [file] becomes its data Uri. */
    fun result(resultCode: Int, file: File? = null, extras: Map<String, String> = emptyMap()) {
        val started = forResult.removeAt(forResult.indexOfLast { it.action != PERMISSIONS })
        val data = Intent()
        if (file != null) data.data = Uri.fromFile(file)
        extras.forEach { (k, v) -> data.putExtra(k, v) }
        shadowOf(top).receiveResult(started, resultCode, data)
        settle()
    }

    /** A tap on the view whose id is the app's R.id.[name], in the activity on top. */
    fun tap(name: String) {
        top.findViewById<View>(R.id::class.java.getField(name).getInt(null)).performClick()
        settle()
    }

    /** The page follows a link to [url], as the WebView does: the app's WebViewClient is asked (a main-frame request
     *  with a gesture), and where it leaves the link to the WebView, the WebView loads it. */
    fun link(url: String) {
        val webView = mainActivity.webView
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        if (!shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request)) webView.loadUrl(url)
        settle()
    }

    /** The page opens a new window on a link to [url], as the WebView does: that link is the WebView's hit test
     *  result, and the app's WebChromeClient is asked to create the window. */
    fun window(url: String) {
        val webView = mainActivity.webView
        val shadow = shadowOf(webView)
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url))
        val transport = Message.obtain(Handler(Looper.getMainLooper()), 0, webView.WebViewTransport())
        shadow.webChromeClient.onCreateWindow(webView, false, true, transport)
        settle()
    }

    fun backKey() {
        top.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        settle()
    }

    fun background() {
        activities.last().first.pause().stop()
        settle()
    }

    fun foreground() {
        activities.last().first.restart().resume()
        settle()
    }

    /** Runs what the app handed to Android: its services, its own activities and their results. */
    private fun pump() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(name) as Class<Service>
            val controller = services.getOrPut(name) { Robolectric.buildService(cls, intent).create() }
            controller.withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        while (true) forResult.add(shadowOf(top).nextStartedActivityForResult?.intent ?: break)
        while (true) {
            val intent = shadowApp.peekNextStartedActivity() ?: break
            // The app's own screens and the image picker's replacement run; others are only reported.
            val own = intent.component?.className?.let { it.startsWith("jp.co.mirodor.yukiyama.view.") || it.startsWith("com.github.dhaval2404.imagepicker.") } ?: false
            shadowApp.nextStartedActivity
            out.add("activity " + describe(intent))
            if (!own) continue
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            val caller = activities.last().first
            caller.pause()
            activities.add(Robolectric.buildActivity(cls, intent).setup() to intent)
            caller.stop()
        }
        report()
        if (mainActivity.isFinishing) finished(mainActivity)
        if (shadowOf(mainActivity).isTaskMovedToBack) {
            ReflectionHelpers.setField(shadowOf(mainActivity), "isTaskMovedToBack", false)
            out.add("moved to back " + MainActivity::class.java.name)
        }
        while (activities.size > 1 && activities.last().first.get().isFinishing) {
            val (finished, intent) = activities.removeAt(activities.size - 1)
            finished(finished.get())
            val caller = activities.last().first
            val shadowFinished = shadowOf(finished.get())
            finished.pause()
            try {
                shadowOf(caller.get()).receiveResult(intent, shadowFinished.resultCode, shadowFinished.resultIntent)
            } catch (e: RuntimeException) {
                // started without asking for a result
            }
            caller.restart().resume()
            finished.stop().destroy()
        }
        report()
    }

    /** Reports, once, an activity that finishes. */
    private fun finished(activity: Activity) {
        if (finishesSeen.add(activity)) out.add("finish " + activity.javaClass.name)
    }

    private fun report() {
        val calls = loads
        while (jsSeen < calls.size) calls[jsSeen++].let { out.add(if (it.startsWith("javascript:")) "js " + it.removePrefix("javascript:") else "load $it") }
        val dialogs = ShadowDialog.getShownDialogs()
        while (dialogsSeen < dialogs.size) out.add("dialog " + describe(dialogs[dialogsSeen++]))
        val toasts = shadowOf(app).shownToasts
        if (toastsSeen < toasts.size) {
            toastsSeen = toasts.size
            out.add("toast " + ShadowToast.getTextOfLatestToast())
        }
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (n in shadowOf(manager).activeNotifications) {
            if (notificationsSeen.add(n.id)) {
                out.add("notification " + n.id + " " + n.notification.extras.getCharSequence("android.title") + ": " + n.notification.extras.getCharSequence("android.text"))
            }
        }
    }

    /** Taps the notification with [id]: its intent reaches MainActivity, which comes to the front. */
    fun tapNotification(id: Int) {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(id)
        newIntent(shadowOf(notification.contentIntent).savedIntent)
        if (!app.isApplicationInForeground()) foreground()
    }

    private fun describe(intent: Intent): String {
        val extras = intent.extras?.keySet()?.sorted()?.joinToString(", ") { "$it=" + intent.extras!!.get(it).let { v -> if (v is Array<*>) v.contentToString() else v } } ?: ""
        return "${intent.action ?: intent.component?.className} ${intent.dataString ?: ""} {$extras}"
    }

    private fun listView(dialog: Dialog): ListView? =
        (dialog as? AlertDialog)?.listView ?: (dialog as? android.app.AlertDialog)?.listView

    private fun describe(dialog: Dialog): String {
        val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text
            ?: dialog.findViewById<TextView>(android.R.id.title)?.text ?: ""
        val message = dialog.findViewById<TextView>(android.R.id.message)?.text ?: ""
        val list = listView(dialog)
        val items = list?.adapter?.let { a -> (0 until a.count).joinToString(" | ") { a.getItem(it).toString() } } ?: ""
        return "[$title] $message" + if (items.isEmpty()) "" else " items: $items"
    }
}
