/*
 * Debug-logging helpers that tag each message with the caller's class, method and line. The
 * location is read from frame 1 of a fresh Throwable, and the fixed package prefix is stripped
 * from the class name. All three functions write through Log.d. Any exception raised while
 * building the entry is swallowed, so logging never throws.
 */
package jp.co.mirodor.yukiyama.lib

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

class log {

    companion object {

        fun d(fmt: String, vararg args: Any?) {
            try {
                var classname: String
                var methodname: String
                var line: String
                val e: Throwable = Throwable()
                classname = e.stackTrace[1].className
                classname = classname.replace("jp.co.mirodor.yukiyama.", "")
                methodname = e.stackTrace[1].methodName
                line = e.stackTrace[1].lineNumber.toString()
                // If fmt and args don't match, String.format throws and the message is dropped.
                Log.d("$classname.$methodname:$line", String.format(fmt, *args))
            } catch (e: Exception) {
            }

        }

        fun e(fmt: String, vararg args: Any?) {
            try {
                var classname: String
                var methodname: String
                var line: String
                val e: Throwable = Throwable()
                classname = e.stackTrace[1].className
                classname = classname.replace("jp.co.mirodor.yukiyama.", "")
                methodname = e.stackTrace[1].methodName
                line = e.stackTrace[1].lineNumber.toString()
                Log.d("$classname.$methodname:$line", String.format(fmt, *args))
            } catch (ex: Exception) {
            }

        }

        fun e(t: Throwable) {
            try {
                var classname: String
                var methodname: String
                var line: String
                val e: Throwable = Throwable()
                classname = e.stackTrace[1].className
                classname = classname.replace("jp.co.mirodor.yukiyama.", "")
                methodname = e.stackTrace[1].methodName
                line = e.stackTrace[1].lineNumber.toString()
                // The whole stack trace of t is printed into this buffer and logged as a single
                // entry.
                var errors: StringWriter = StringWriter(256)
                var writer: PrintWriter = PrintWriter(errors, false)
                t.printStackTrace(writer);
                writer.flush();
                Log.d("$classname.$methodname:$line", errors.toString())
            } catch (ex: Exception) {
            }

        }


    }
}
