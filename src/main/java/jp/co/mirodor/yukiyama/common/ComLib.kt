/*
 * Holds shared helpers: a degree-to-radian conversion and a local notification. Tapping that
 * notification reopens MainActivity with the same launcher and push_data extras a push
 * notification uses.
 */
package jp.co.mirodor.yukiyama.common

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import jp.co.mirodor.yukiyama.MainActivity
import jp.co.mirodor.yukiyama.R
import org.json.JSONObject
import kotlin.math.PI

/**
 * 共通ライブラリ
 */
object ComLib {

    /**
     * 度をラジアンに変換する
     */
    fun deg2rad(deg: Double): Double {
        // Example: 180.0 gives PI and 90.0 gives PI / 2.
        return deg * PI / 180.0
    }

    /**
     * ローカル通知
     * タップするとプッシュと同じく launcher=push, push_data でMainActivityを開く
     *
     * @param id 通知ID
     * @param type 通知の種類(通知チャンネル)
     */
    fun localNotification(activity: AppCompatActivity, id: String, type: String, title: String, message: String) {
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O. The channel id is the type, so the notification
        // built below with that type is posted to this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(type, title, NotificationManager.IMPORTANCE_HIGH))
        }

        val push_data = JSONObject()
        push_data.put("id", id)
        push_data.put("type", type)
        push_data.put("title", title)
        push_data.put("message", message)

        val intent = Intent(activity, MainActivity::class.java)
        // SINGLE_TOP together with CLEAR_TOP reuses an existing MainActivity and delivers the
        // intent to it instead of stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("launcher", "push")
        intent.putExtra("push_data", push_data.toString())
        // id must parse as an Int, or toInt throws NumberFormatException. The same number is the
        // request code here and the notification id below, so repeating an id replaces the shown
        // notification and, through FLAG_UPDATE_CURRENT, its extras.
        val pendingIntent = PendingIntent.getActivity(
            activity, id.toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(activity, type)
            .setSmallIcon(R.mipmap.push_icon)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        manager.notify(id.toInt(), notification)
    }
}
