/*
 * Connects IntegrityChecker to the user: runChecks starts the check, and its callback maps each
 * failure kind to a message. On the UI thread it then shows that message as a toast and ends the
 * process.
 */
package com.zentevik.android.parent

import android.app.Activity
import android.content.Context
import android.os.Process
import android.widget.Toast
import app.Strings
import security.IntegrityChecker
import util.FailedType

/** Runs the integrity check at start; a failure shows its toast and ends the process. */
class SecurityHelper(private val context: Context, private val activity: Activity) {
    fun runChecks() {
        IntegrityChecker(context) { type: FailedType, _: Any? ->
            val message = when (type) {
                FailedType.HASHING_VERIFY_ERROR -> Strings.hashingVerifyError
                FailedType.DEVICE_ROOTING -> Strings.deviceRooting
            }
            // The callback runs on whatever thread called check, but a toast needs the UI thread.
            activity.runOnUiThread {
                Toast.makeText(context.applicationContext, context.getString(message), Toast.LENGTH_SHORT).show()
                Process.killProcess(Process.myPid())
            }
        }.check()
    }
}
