/*
 * Runs one full start for a person to watch. It launches with a notice type and lets two seconds
 * pass so the splash timer fires. It then prints the loaded URL and the cookies, posts a
 * getVersion message through the bridge, and prints the script the page receives.
 */
package com.zentevik.android.parent

import android.content.Intent
import android.webkit.CookieManager
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on this machine (README): launches MainActivity as Android's launcher does, under
 * Robolectric, with the FCM token from stubs/, and prints what the WebView loaded.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = launchMain(Intent().putExtra("FCM_TYPE", "notice")).get()
        idle(Duration.ofSeconds(2))
        println("WebView loaded: " + activity.shadowWeb().lastLoadedUrl)
        println("Cookies: " + CookieManager.getInstance().getCookie("https://parent.smart-zentevik.com/"))
        (activity.shadowWeb().getJavascriptInterface("AndroidParent") as WebBridge).postMessage("""{"method":"getVersion"}""")
        // The reply is posted to the main thread, so idle runs it before it is printed.
        idle()
        println("Page got: " + activity.shadowWeb().lastEvaluatedJavascript)
    }
}
