package jp.co.mirodor.yukiyama.start

import android.webkit.WebView
import android.view.View
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Plays the page's part under Robolectric: keeps every URL that the WebView loads (javascript: calls among them),
 * in order; and it takes the size that its layout gives it, as a WebView on a device does (Robolectric's has none).
 */
@Implements(WebView::class)
class JsRecorder : ShadowWebView() {

    companion object {
        val calls = ArrayList<String>()
    }

    @RealObject
    lateinit var webView: WebView

    @Implementation
    protected fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        ReflectionHelpers.callInstanceMethod<Any>(View::class.java, webView, "setMeasuredDimension",
            ClassParameter.from(Int::class.java, View.getDefaultSize(0, widthMeasureSpec)),
            ClassParameter.from(Int::class.java, View.getDefaultSize(0, heightMeasureSpec)))
    }

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean {
        return Shadow.directlyOn<Boolean, View>(webView, View::class.java, "setFrame",
            ClassParameter.from(Int::class.java, left), ClassParameter.from(Int::class.java, top),
            ClassParameter.from(Int::class.java, right), ClassParameter.from(Int::class.java, bottom))
    }

    @Implementation
    override fun loadUrl(url: String) {
        synchronized(calls) { calls.add(url) }
        super.loadUrl(url)
    }
}
