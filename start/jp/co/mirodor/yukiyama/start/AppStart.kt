package jp.co.mirodor.yukiyama.start

import android.content.Intent
import android.net.Uri
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * The app's start (not a test): launches MainActivity under Robolectric and plays the steps of the file that
 * -Dsteps names, one a line, printing what comes back. A line is a page message ({"method": …, "param": …}) or a
 * host step:
 *   wait MS | gps LAT LON [ACCURACY SPEED BEARING ALTITUDE] | grant | deny | button positive|negative|neutral |
 *   item N | intent [URI] [key=value …] | launch [URI] [key=value …] | result CODE [FILE] [key=value …] |
 *   tap NAME | link URL | window URL | back | background | foreground | notification ID
 * A launch step, if any, comes first; without one the app is launched from its launcher intent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JsRecorder::class])
class AppStart {

    @Test
    fun start() {
        val steps = File(System.getProperty("steps") ?: throw IllegalArgumentException("-Dsteps=FILE is needed"))
            .readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        val host = AppHost()
        var printed = 0
        fun print(step: String) {
            println("> $step")
            while (printed < host.out.size) println("  " + host.out[printed++])
        }
        val launch = steps.firstOrNull()?.takeIf { it.startsWith("launch") }
        if (launch != null) host.launch(intent(launch.split(Regex("\\s+")).drop(1))) else host.launch()
        print("launch")
        for (step in if (launch != null) steps.drop(1) else steps) {
            val words = step.split(Regex("\\s+"))
            val args = words.drop(1)
            when (words[0]) {
                "wait" -> host.waitMs(args[0].toLong())
                "gps" -> host.gps(args[0].toDouble(), args[1].toDouble(), args.getOrNull(2)?.toFloat() ?: 10f,
                    args.getOrNull(3)?.toFloat() ?: 0f, args.getOrNull(4)?.toFloat() ?: 0f, args.getOrNull(5)?.toDouble() ?: 0.0)
                "grant" -> host.permission(true)
                "deny" -> host.permission(false)
                "button" -> host.clickButton(args.firstOrNull() ?: "positive")
                "item" -> host.clickItem(args[0].toInt())
                "intent" -> host.newIntent(intent(args))
                "result" -> host.result(args[0].toInt(), args.getOrNull(1)?.takeIf { !it.contains('=') }?.let { File(it) },
                    args.filter { it.contains('=') }.associate { it.substringBefore('=') to it.substringAfter('=') })
                "tap" -> host.tap(args[0])
                "link" -> host.link(args[0])
                "window" -> host.window(args[0])
                "back" -> host.backKey()
                "background" -> host.background()
                "foreground" -> host.foreground()
                "notification" -> host.tapNotification(args[0].toInt())
                else -> host.post(JSONObject(step).toString())
            }
            print(step)
        }
    }

    private fun intent(args: List<String>): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        for (arg in args) {
            if (arg.contains('=') && !arg.contains("://")) intent.putExtra(arg.substringBefore('='), arg.substringAfter('='))
            else intent.data = Uri.parse(arg)
        }
        if (intent.data == null) intent.action = Intent.ACTION_MAIN
        return intent.setClassName("jp.co.mirodor.yukiyama", "jp.co.mirodor.yukiyama.MainActivity")
    }
}
