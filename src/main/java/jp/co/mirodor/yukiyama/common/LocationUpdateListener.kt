/*
 * Receives GPS fixes and location error messages passed on by SystemController.
 */
package jp.co.mirodor.yukiyama.common

import android.location.Location

/**
 * 位置情報を受け取るリスナー(SystemControllerに登録する)
 */
interface LocationUpdateListener {
    fun locationUpdate(location: Location)
    fun locationError(error: String)
}
