package jp.co.mirodor.yukiyama

import jp.co.mirodor.yukiyama.start.AppHost
import org.json.JSONObject

/** The page's last answer to [method], as the text after the method's name; null if none came. */
fun AppHost.answer(method: String) =
    js.lastOrNull { it.startsWith("window.hybridlibs._nativeCallback('$method', ") }?.substringAfter("', ")?.removeSuffix(")")

/** The page's last answer to [method] as JSON; null if none came. */
fun AppHost.json(method: String) = answer(method)?.let { JSONObject(it) }
