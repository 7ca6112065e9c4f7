/*
 * Receives AppApplication's moves to the background and back to the foreground.
 */
package jp.co.mirodor.yukiyama.common

/**
 * アプリのバックグラウンド／フォアグラウンド移行を受け取るリスナー
 */
interface AppEnterListener {
    fun enterBackground()
    fun enterForeground()
}
