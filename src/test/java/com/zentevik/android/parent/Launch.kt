/*
 * Shared helpers for the Robolectric tests. launchMain brings MainActivity to resumed and idle
 * advances the main looper. The MainActivity extensions reach the WebView, its shadow, and the
 * last reply sent to the page with the returnMessage wrapper removed and any escapes inside it
 * left as they are.
 */
package com.zentevik.android.parent

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import app.ViewIds
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** Starts MainActivity as Android's launcher does and lets its main thread run. */
fun launchMain(intent: Intent = Intent()): ActivityController<MainActivity> {
    // The caller's intent keeps its action, data and extras; only its target class is set.
    intent.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
}

/**
 * idleFor moves the paused main looper's clock forward by time and runs the tasks that come due.
 * ZERO runs only the tasks already due.
 */
fun idle(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)

fun MainActivity.web(): WebView = findViewById(ViewIds.webView)

fun MainActivity.shadowWeb(): ShadowWebView = shadowOf(web())

/** The JSON that the app last handed to the page's returnMessage. */
fun MainActivity.lastReply(): String =
    shadowWeb().lastEvaluatedJavascript.removePrefix("returnMessage('").removeSuffix("')")
