// Stand-in for the Play Store's in-app update check (app-update API): no Play Store here, so the store's newest versionCode is known only when a test sets it.
package com.google.android.play.core.appupdate

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object AppUpdateManagerFactory {
    @JvmStatic
    fun create(context: Context) = AppUpdateManager(context.applicationContext)
}

class AppUpdateManager(private val context: Context) {
    /** Compares the installed versionCode with the store's newest one. */
    val appUpdateInfo: Task<AppUpdateInfo>
        get() {
            @Suppress("DEPRECATION")
            val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            val newest = storeVersionCode
            // Only 1 or 2 come out here, while the Play Core API can also report 0 (unknown) and 3
            // (a developer-triggered update in progress).
            val availability = if (newest != null && newest > installed) 2 else 1
            return Tasks.forResult(AppUpdateInfo(availability))
        }

    companion object {
        /** The store's newest versionCode; none is known unless a test sets it. */
        var storeVersionCode: Int? = null
    }
}

class AppUpdateInfo(private val availability: Int) {
    /** 1: no update available, 2: an update is available. */
    fun updateAvailability() = availability
}
