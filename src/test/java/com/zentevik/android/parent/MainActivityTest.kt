/*
 * Starts MainActivity under Robolectric and checks what the user gets from it. The tests cover the
 * first page load with its cookies and badge channel, the signature check that ends the process,
 * the splash timing and deep links. They also cover the back button's exit rule, which links leave
 * the app, which pages keep the JavaScript bridge, the checks run on the home page and the three
 * outcomes of the file chooser. Each test launches through launchMain and reads loads and
 * evaluated scripts from the WebView's shadow.
 */
package com.zentevik.android.parent

import android.Manifest
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.widget.TextView
import app.ViewIds
import com.google.firebase.messaging.FirebaseMessaging
import fcm.FcmConstants
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The site's home page. Loaded URLs are compared against it, and it must stay bridged.
     */
    private val home = "https://parent.smart-zentevik.com/"

    @Test
    fun startLoadsTheSiteWithTokenCookiesAndHidesTheSplash() {
        // The notification type extra is carried into the first URL as the FcmType query
        // parameter.
        val activity = launchMain(Intent().putExtra("FCM_TYPE", "notice")).get()
        assertEquals("$home?FcmType=notice", activity.shadowWeb().lastLoadedUrl)
        assertNotNull(activity.shadowWeb().getJavascriptInterface("AndroidParent"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.web().settings.mixedContentMode)
        val cookie = CookieManager.getInstance().getCookie(home)
        // The token must already be set when the page loads, and the cookie carries the same
        // value.
        assertTrue(cookie, FcmConstants.token.isNotEmpty() && cookie.contains("fcmToken=${FcmConstants.token}"))
        assertTrue(cookie, cookie.contains("appVersion=android_35_1.0.30"))
        // A first start with a new token clears the WebView cache.
        assertTrue(activity.shadowWeb().wasClearCacheCalled())
        val channel = activity.getSystemService(NotificationManager::class.java).getNotificationChannel("badge")
        assertTrue(channel.canShowBadge())
        // The signature check runs at start and fails: no release key is here.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.hashingVerifyError)))
        // ShadowProcess only records the kill, so the test goes on after it.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))

        val splash = activity.findViewById<View>(ViewIds.splash)
        assertEquals(View.VISIBLE, splash.visibility)
        // A delayed task hides the splash; two seconds of main-looper time is enough for it to
        // run.
        idle(Duration.ofSeconds(2))
        assertEquals(View.GONE, splash.visibility)

        // Same token at the next start: the web data stays.
        assertFalse(launchMain().get().shadowWeb().wasClearCacheCalled())

        // Offline, no token comes: the site still loads, with the last token and its web data.
        FirebaseMessaging.available = false
        // The available flag is global, so it is reset in finally to keep other tests online.
        try {
            val offline = launchMain().get().shadowWeb()
            assertTrue(offline.lastLoadedUrl.startsWith(home))
            assertFalse(offline.wasClearCacheCalled())
            assertTrue(CookieManager.getInstance().getCookie(home).contains("fcmToken=${FcmConstants.token}"))
        } finally {
            FirebaseMessaging.available = true
        }
    }

    @Test
    fun deepLinkOpensTheCommunityPage() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("onlyoneparents://open?postId=7&board=2"))
        val controller = launchMain(link)
        // The deep link's query parameters are carried onto the community page unchanged.
        assertEquals("${home}community?postId=7&board=2", controller.get().shadowWeb().lastLoadedUrl)

        // A link that arrives while the activity runs comes in through newIntent, and the new
        // parameters are loaded once it resumes.
        controller.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("onlyoneparents://open?postId=9"))).resume()
        assertEquals("${home}community?postId=9", controller.get().shadowWeb().lastLoadedUrl)
    }

    @Test
    fun backGoesBackThenAsksOnceBeforeExiting() {
        val activity = launchMain().get()
        activity.shadowWeb().pushEntryToHistory(home)
        activity.shadowWeb().pushEntryToHistory("${home}notice")
        // With a page to go back to, back steps the WebView back instead of leaving.
        activity.onBackPressed()
        assertEquals(1, activity.shadowWeb().goBackInvocations)

        // With no history step taken, this press only shows the exit snackbar.
        activity.onBackPressed()
        idle()
        val snackbar = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(activity.getString(R.string.backPressExit), snackbar.text.toString())
        // After two seconds a press counts as a first press again, so the app stays. Only a second
        // press within that window finishes it.
        idle(Duration.ofSeconds(2))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksOpenOutsideAndTheBridgeStaysOnTheOwnSite() {
        val activity = launchMain().get()
        // The client is called directly, the way the WebView calls it for each navigation.
        val client = activity.shadowWeb().webViewClient
        val banner = activity.findViewById<View>(ViewIds.banner)
        banner.visibility = View.VISIBLE

        // A phone link is handed to another app, and returning true keeps the WebView from loading
        // it.
        assertTrue(client.shouldOverrideUrlLoading(activity.web(), "tel:0212345678"))
        assertEquals(Uri.parse("tel:0212345678"), shadowOf(activity).nextStartedActivity.data)
        // The open-in-browser query flag sends even a page of the own site outside, and it also
        // hides the banner.
        val outside = "${home}event?ZentevikOpenBrowser=Y"
        client.shouldOverrideUrlLoading(activity.web(), outside)
        assertEquals(Uri.parse(outside), shadowOf(activity).nextStartedActivity.data)
        assertEquals(View.GONE, banner.visibility)

        // Each URL loads in the WebView, but only https pages on the site's own domain or a
        // subdomain keep the bridge. A mention of the domain in the query, plain http, or a host
        // that only starts with the domain all lose the bridge.
        for ((url, bridged) in listOf(
            "https://other.example.com/?smart-zentevik.com" to false,
            "https://www.smart-zentevik.com/notice" to true,
            "http://parent.smart-zentevik.com/" to false,
            "https://smart-zentevik.com.example.com/" to false,
            home to true,
        )) {
            client.shouldOverrideUrlLoading(activity.web(), url)
            assertEquals(url, activity.shadowWeb().lastLoadedUrl)
            assertEquals(url, bridged, activity.shadowWeb().getJavascriptInterface("AndroidParent") != null)
        }

        // No dialer on the device: the app stays up.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.web(), "tel:0212345678"))
    }

    @Test
    fun homePageRunsTheSecurityChecks() {
        val activity = launchMain().get()
        val client = activity.shadowWeb().webViewClient
        // The start's own check already showed its toast and killed the process, so both records
        // are cleared first.
        ShadowProcess.clearKilledProcesses()
        ShadowToast.reset()
        // A page other than the home page triggers no checks.
        client.onPageFinished(activity.web(), "${home}notice")
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))

        // Finishing the home page clears the history and runs the checks. The signature toast
        // appears, the installer toast comes last, and the process ends.
        client.onPageFinished(activity.web(), home)
        assertTrue(activity.shadowWeb().wasClearHistoryCalled())
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.hashingVerifyError)))
        assertEquals(activity.getString(R.string.invalidInstaller), ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun fileUploadAsksForTheCameraThenHandsBackThePick() {
        val activity = launchMain().get()
        val chrome = activity.shadowWeb().webChromeClient
        val picked = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { picked.add(it) }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }

        // Without the camera permission the chooser is refused at once: the callback gets null and
        // the permission is requested.
        chrome.onShowFileChooser(activity.web(), callback, params)
        assertEquals(listOf<Array<Uri>?>(null), picked)
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val gallery = Uri.parse("content://media/external/images/media/5")
        val cameraFiles = mutableListOf<Uri>()
        // Three rounds with the permission granted: a gallery pick, a camera shot (RESULT_OK with
        // no data) and a cancel.
        for (result in listOf(RESULT_OK to Intent().setData(gallery), RESULT_OK to null, RESULT_CANCELED to null)) {
            chrome.onShowFileChooser(activity.web(), callback, params)
            // The camera intent is offered inside the chooser's wrapped intent, and its output URI
            // is where a photo would be written.
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            val inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val camera = inner.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
            cameraFiles.add(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)
            shadowOf(activity).receiveResult(chooser, result.first, result.second)
        }
        // picked[0] is the refused first call, so the rounds land at indexes 1 to 3. They hold the
        // gallery URI, the camera file from round two, and null for the cancel.
        assertEquals(gallery, picked[1]!![0])
        // The camera file's authority is the app's package name.
        assertEquals("com.zentevik.android.parent", cameraFiles[1].authority)
        assertEquals(cameraFiles[1], picked[2]!![0])
        assertNull(picked[3])
    }
}
