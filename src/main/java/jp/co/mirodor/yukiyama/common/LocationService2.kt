/*
 * Runs as a started foreground service that streams GPS fixes to SystemController.locationUpdate
 * and reports permission or provider problems through SystemController.locationError.
 * onStartCommand first posts the ongoing notification, then checks the fine-location permission
 * and the GPS provider, and only then registers itself as the listener. onDestroy unregisters it
 * again. Binding is not supported, and START_NOT_STICKY keeps the system from recreating the
 * service after it is killed.
 */
package jp.co.mirodor.yukiyama.common

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import jp.co.mirodor.yukiyama.R

/**
 * 位置情報取得サービス(フォアグラウンドサービス)
 * GPSの位置情報をSystemControllerに渡す
 */
class LocationService2 : Service(), LocationListener {

    companion object {
        const val CHANNEL_ID = "location"
        /**
         * Id of the ongoing notification. startForeground does not accept an id of 0.
         */
        const val NOTIFICATION_ID = 1
    }

    private var locationManager: LocationManager? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundServiceで開始されたサービスはすぐにstartForegroundを呼ぶ
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.push_icon)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("位置情報を取得しています")
        // On O and later the channel must exist before the notification that uses CHANNEL_ID is
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "位置情報", NotificationManager.IMPORTANCE_LOW))
        }
        // From Android Q the foreground service type is passed, and LOCATION declares that this
        // service uses location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, builder.build())
        }

        // This check comes after startForeground, so the notification is already showing even when
        // this early return is taken.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            SystemController.locationError("位置情報の権限がありません")
            return START_NOT_STICKY
        }
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            SystemController.locationError("GPSが無効です")
            return START_NOT_STICKY
        }
        // Asks for a fix every 1000 ms with no minimum distance. Fixes are delivered on the main
        // looper, so onLocationChanged runs on the main thread.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper())
        // Stored only once updates are registered, so onDestroy unregisters only in that case.
        locationManager = manager
        return START_NOT_STICKY
    }

    override fun onLocationChanged(location: Location) {
        SystemController.locationUpdate(location)
    }

    override fun onDestroy() {
        locationManager?.removeUpdates(this)
        locationManager = null
        super.onDestroy()
    }
}
