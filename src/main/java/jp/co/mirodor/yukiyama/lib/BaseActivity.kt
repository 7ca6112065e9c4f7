/*
 * Gives subclasses a title-less activity whose whole content is a white RelativeLayout named base,
 * together with the app instance, a context and a Handler. onCreate builds and attaches base, then
 * calls initView, so overrides can add their views to a layout that is already shown.
 */
package jp.co.mirodor.yukiyama.lib

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import jp.co.mirodor.yukiyama.common.AppApplication
import jp.co.mirodor.yukiyama.common.SystemController

abstract class BaseActivity: AppCompatActivity() {
    protected lateinit var app: AppApplication
    protected lateinit var con: Context
    protected lateinit var base: RelativeLayout
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * activity.
     */
    protected val handler = Handler()

    protected val wc = ViewGroup.LayoutParams.WRAP_CONTENT
    protected val mp = ViewGroup.LayoutParams.MATCH_PARENT
    protected var sys: SystemController = SystemController.getInstance()

    override fun onCreate(savedInstancesState: Bundle?) {
        super.onCreate(savedInstancesState)

        // This has to run before setContentView, or Android throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        this.app = AppApplication.getInstance()
        con = this

        //base
        base = RelativeLayout(con)
        var base_params = RelativeLayout.LayoutParams(mp, mp)
        base.layoutParams = base_params
        base.setBackgroundColor(Color.WHITE)
        setContentView(base)

        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        window.statusBarColor = Color.BLACK


        // This runs last, so base, app and con are all set when subclasses fill in the screen.
        initView()
    }

    open fun initView(){

    }
}
