/*
 * Thin wrapper over android.util.Log. One shared instance, tagged Sdk, writes info and error
 * entries, and a companion function writes debug entries under any tag.
 */
package logging

import android.util.Log

class Logger private constructor(private val tag: String) {
    fun info(msg: String) { Log.i(tag, msg) }

    fun error(t: Throwable) { Log.e(tag, t.message, t) }

    companion object {
        val instance = Logger("Sdk")

        fun log(tag: String, msg: String) { Log.d(tag, msg) }
    }
}
