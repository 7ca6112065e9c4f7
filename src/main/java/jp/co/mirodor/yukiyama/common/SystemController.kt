/*
 * Keeps the application object, the navigation and foreground flags, and a list of location
 * listeners in one process-wide object. The first listener that registers through startLocation
 * starts LocationService2. Updates and errors reported through locationUpdate and locationError
 * are passed on to every registered listener. When stopLocation removes the last listener, or
 * stopAllLocation runs, the service is stopped. init has to be called before any method that
 * touches app.
 */
package jp.co.mirodor.yukiyama.common

import android.content.Intent
import android.location.Location
import android.os.Build

/**
* システムコントローラー(object)
* システムで基本的に必要な物を登録、読込するクラス
*
 * @property app アプリケーションクラスのオブジェクト
 * @property locationService 位置情報を取得するServiceオブジェクト
 * @property locationListeners 位置情報を提供する処理をするオブジェクトのリスト
 * @property is_roaded 遷移が可能な状態かフラグ
 * @property is_foreground フォアグランド起動時のフラグ
 * @property is_foreground_finish フォアグランド完了時のフラグ
*/
object SystemController {
    /**
     * Reading this before init has run throws UninitializedPropertyAccessException, and so do
     * startLocation, stopLocation and getApp.
     */
    lateinit var app: AppApplication // lateinit var : 「別の所で（遅れて）初期化する」ための書き方
    /**
     * This is set on the first start and never cleared, so later stop calls reuse the same Intent.
     */
    private var locationService:Intent? = null
    var is_roaded = false;
    var is_foreground:Boolean = false
    var is_foreground_finish:Boolean = false
    private var testCnt = 0

    /**
     * The JvmName annotations give Java callers short names. A getter and setter can share a name
     * because their signatures differ.
     */
    @JvmName("app") fun getApp():AppApplication = app
    @JvmName("roaded") fun is_roaded():Boolean = is_roaded
    @JvmName("roaded") fun set_roaded(flg:Boolean) { is_roaded = flg }
    @JvmName("foreground") fun set_foreground(flg:Boolean) { is_foreground = flg }
    @JvmName("foregroundFinish") fun is_foreground_finish():Boolean = is_foreground_finish
    @JvmName("foregroundFinish") fun set_foreground_finish(flg:Boolean) { is_foreground_finish = flg }

    fun init(app:AppApplication) {
        this.app = app
    }

    /**
     * Returns the count before incrementing it, so the first call gives 0, the next 1, and so on.
     */
    fun test():Int {
        return testCnt++
    }

    private val locationListeners = ArrayList<LocationUpdateListener>()

    /**
     * 位置情報を提供する時(サービスの中で作動)に、リストに登録されているlocationListenerの関数を実行する
     *
     * @param location 位置情報
     */
    fun locationUpdate(location:Location) {
        // Iterating over a copy lets a listener call startLocation or stopLocation inside its
        // callback without a ConcurrentModificationException. An exception from one listener is
        // swallowed so the rest still receive the location.
        for(listener in ArrayList(locationListeners)){
            try{
                listener.locationUpdate(location)
            }catch(e:Exception){
            }
        }
    }

    fun locationError(error:String) {
        for(listener in ArrayList(locationListeners)){
            try{
                listener.locationError(error)
            }catch(e:Exception){
            }
        }
    }

    /**
     * The service is started only when the list was empty before this call. For example, A
     * registers and the service starts; B registers and the service is not started again; A
     * registering a second time changes nothing.
     */
    fun startLocation(listener: LocationUpdateListener) {
        if(locationListeners.size < 1) {
            if( !(locationListeners.contains(listener)) ) {
                locationListeners.add(listener)
            }
            startLocationExec()
        }else{
            if( !(locationListeners.contains(listener)) ) {
                locationListeners.add(listener)
            }
        }
    }

    /**
     * LocationService2を開始する
     */
    private fun startLocationExec() {
        val gpslistener = Intent(app, LocationService2::class.java)
        locationService = gpslistener // locationServiceで、listenerにGPSを起動するIntentを渡す

        // From API 26, a service started while the app may be in the background must use
        // startForegroundService.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.startForegroundService(locationService)
        }else {
            app.startService(locationService) // locationServiceによって、サービスが開始される
        }
    }

    //GPSを停止
    fun stopLocation(listener: LocationUpdateListener){
        // Removing a listener that was never added leaves the list as it was. The service stops
        // only once the list is empty and a start has happened.
        locationListeners.remove(listener)
        if(locationListeners.size < 1 && locationService != null){
            app.stopService(locationService)
        }
    }

    fun stopAllLocation(){
        locationListeners.clear()
        // This stops the service no matter how many listeners were registered.
        if(locationService != null){
            app.stopService(locationService)
        }
    }

    fun getInstance():SystemController {
        return this
    }
}
