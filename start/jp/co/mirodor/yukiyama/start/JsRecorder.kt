package jp.co.mirodor.yukiyama.start

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Plays the page's part under Robolectric: keeps every URL that the WebView loads (javascript: calls among them),
 * in order.
 */
@Implements(WebView::class)
class JsRecorder : ShadowWebView() {

    companion object {
        val calls = ArrayList<String>()
    }

    @Implementation
    override fun loadUrl(url: String) {
        synchronized(calls) { calls.add(url) }
        super.loadUrl(url)
    }
}
