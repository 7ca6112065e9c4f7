/*
 * Keeps a process-wide reference to itself for getInstance and hands itself to SystemController at
 * startup. It counts started activities to detect when the whole app moves to the background and
 * back. onCreate must run before getInstance, because instance is lateinit and reading it earlier
 * throws. MainActivity registers itself through setMain, and a listener is registered through
 * setAppEnterListener. Each of these slots holds one value, and a later call replaces the earlier
 * one.
 */
package jp.co.mirodor.yukiyama.common

import android.app.Activity
import android.app.Application
import android.os.Bundle
import jp.co.mirodor.yukiyama.MainActivity

/**
 * アプリケーションクラス
 * SystemControllerに自身を登録し、メイン画面とアプリのバックグラウンド／フォアグラウンド移行を管理する
 */
class AppApplication : Application(), Application.ActivityLifecycleCallbacks {

    companion object {
        private lateinit var instance: AppApplication

        /**
         * Throws UninitializedPropertyAccessException if it is called before onCreate has set
         * instance.
         */
        fun getInstance(): AppApplication {
            return instance
        }
    }

    private var mainActivity: MainActivity? = null
    private var appEnterListener: AppEnterListener? = null
    /**
     * Started minus stopped activities. A value above zero means at least one screen is visible.
     */
    private var startedActivities = 0
    /**
     * Becomes true only once the count has reached zero, so the first start after launch reports
     * no foreground move.
     */
    private var isBackground = false

    /** メイン画面(MainActivity) */
    val main: MainActivity?
        get() = mainActivity

    override fun onCreate() {
        super.onCreate()
        instance = this
        SystemController.init(this)
        registerActivityLifecycleCallbacks(this)
    }

    /**
     * Without JvmName this function and the getter generated for the main property would both
     * compile to getMain.
     */
    @JvmName("mainActivity")
    fun getMain(): MainActivity? {
        return mainActivity
    }

    fun setMain(main: MainActivity) {
        mainActivity = main
    }

    fun setAppEnterListener(listener: AppEnterListener) {
        appEnterListener = listener
    }

    fun isApplicationInForeground(): Boolean {
        return startedActivities > 0
    }

    // 表示中のActivityが無くなったらバックグラウンド、再び表示されたらフォアグラウンド
    override fun onActivityStarted(activity: Activity) {
        // Example: with the count at 0 and isBackground true, this start makes the count 1 and
        // enterForeground fires once. A further start, making 2, fires nothing.
        startedActivities++
        if (startedActivities == 1 && isBackground) {
            isBackground = false
            appEnterListener?.enterForeground()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Android starts the next activity before stopping the previous one, so switching screens
        // moves the count 1 → 2 → 1 and reports nothing. Only leaving every screen brings it to 0.
        startedActivities--
        if (startedActivities == 0) {
            isBackground = true
            appEnterListener?.enterBackground()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
