/*
 * Calls WebBridge the way page script does and reads the JSON reply the app hands back to
 * returnMessage. The tests cover the version check against the store and the settings and tokens
 * kept between calls. They also cover actions that reach Android (browser, toast, share,
 * permissions and dialog), replies to bad input, and the recommendation banner's open-and-close
 * cycle.
 */
package com.zentevik.android.parent

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Button
import android.widget.TextView
import app.ViewIds
import com.google.android.play.core.appupdate.AppUpdateManager
import fcm.FcmConstants
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {
    // Notifications were allowed at an earlier start, so no permission request is left open.
    private val activity = run {
        // The permission is granted before launchMain, so requestNotiSetting below answers granted
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launchMain().get()
    }
    /**
     * The object registered under AndroidParent, the name that page script calls.
     */
    private val bridge = activity.shadowWeb().getJavascriptInterface("AndroidParent") as WebBridge

    /** Calls the bridge as the page does and reads the answer the page gets. */
    private fun call(json: String): JSONObject {
        // The reply is posted to the main thread, so idle runs it before lastReply reads it.
        bridge.postMessage(json)
        idle()
        return JSONObject(activity.lastReply())
    }

    @After
    fun forgetStoreVersion() {
        // The store version is global, so it is reset to keep getVersion at its default in other
        // tests.
        AppUpdateManager.storeVersionCode = null
    }

    @Test
    fun getVersionAsksTheStore() {
        val reply = call("""{"method":"getVersion"}""")
        assertEquals("getVersion", reply.getString("callback"))
        // With no store version the answer is N; a store version code of 2 makes the same call
        // answer Y.
        assertEquals("1.0.30", reply.getString("version"))
        assertEquals("N", reply.getString("updateYN"))
        AppUpdateManager.storeVersionCode = 2
        assertEquals("Y", call("""{"method":"getVersion"}""").getString("updateYN"))
    }

    @Test
    fun settingsAreKeptAndReadBack() {
        val defaultMute = call("""{"method":"getMute"}""").getJSONObject("mute")
        assertEquals("N", defaultMute.getString("useYN"))
        call("""{"method":"setMute","mute":{"useYN":"Y","startTime":"22:00","endTime":"07:00"}}""")
        assertEquals("22:00", call("""{"method":"getMute"}""").getJSONObject("mute").getString("startTime"))
        // The saved preference doesn't hold the start time as plain text, so the mute settings are
        // stored in another form.
        assertTrue(!activity.getPreferences(Context.MODE_PRIVATE).getString("mute", "")!!.contains("22:00"))

        // Separate setStorage calls add keys without dropping earlier ones, and an unknown key
        // answers with result none.
        call("""{"method":"setStorage","storage":{"childId":"42"}}""")
        call("""{"method":"setStorage","storage":{"school":"Hana"}}""")
        assertEquals("42", call("""{"method":"getStorage","key":"childId"}""").getString("value"))
        assertEquals("Hana", call("""{"method":"getStorage","key":"school"}""").getString("value"))
        assertEquals("none", call("""{"method":"getStorage","key":"grade"}""").getString("result"))

        call("""{"method":"setToken","refresh_token":"r-1"}""")
        val token = call("""{"method":"getToken"}""")
        assertEquals("r-1", token.getString("refresh_token"))
        // getToken returns the stored refresh token together with the FCM token the app received.
        assertEquals(FcmConstants.token, token.getString("fcm_token"))

        // logout clears the refresh token, which then reads back empty.
        assertEquals("ok", call("""{"method":"logout"}""").getString("result"))
        assertEquals("", call("""{"method":"getToken"}""").getString("refresh_token"))
    }

    @Test
    fun actionsReachAndroid() {
        assertEquals("ok", call("""{"method":"openInBrowser","url":"https://example.com/a"}""").getString("result"))
        assertEquals(Uri.parse("https://example.com/a"), shadowOf(activity).nextStartedActivity.data)
        // Without a url the call answers fail.
        assertEquals("fail", call("""{"method":"openInBrowser"}""").getString("result"))

        call("""{"method":"showToast","msg":"saved"}""")
        assertEquals("saved", ShadowToast.getTextOfLatestToast())

        call("""{"method":"shareMessage","text":"hello","url":"https://example.com/b"}""")
        // The share goes through a chooser, so the text intent sits in its EXTRA_INTENT. The text
        // and the link are joined by a blank line.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("hello\n\nhttps://example.com/b", share.getStringExtra(Intent.EXTRA_TEXT))

        assertEquals("granted", call("""{"method":"requestNotiSetting"}""").getString("state"))

        // This uses postMessage, not call, because the reply only comes after the permission
        // answer below.
        bridge.postMessage("""{"method":"requestPermission"}""")
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertTrue(Manifest.permission.CALL_PHONE in asked)
        val grants = IntArray(asked.size) { PackageManager.PERMISSION_GRANTED }
        // Answering request code 1 with every permission granted makes the app reply with state
        // granted.
        activity.onRequestPermissionsResult(1, asked, grants)
        idle()
        assertEquals("granted", JSONObject(activity.lastReply()).getString("state"))

        // The text shows as the dialog's message, quote included.
        bridge.visiblePopup("notice's text")
        idle()
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals("notice's text", message.text.toString())
        assertEquals("Android", bridge.InvokesIsModel())
    }

    @Test
    fun badInputIsAnswered() {
        // Unparseable input and an unknown method still each get a reply, with result bad_request
        // or none_method.
        assertEquals("bad_request", call("").getString("result"))
        assertEquals("none_method", call("""{"method":"fly"}""").getString("result"))
        // The reply stays one quoted JavaScript string even when the JSON holds quotes.
        bridge.postMessage("""{"method":"it's"}""")
        assertTrue(activity.shadowWeb().lastEvaluatedJavascript.contains("""it\'s"""))
    }

    @Test
    fun bannerOpensItsScreenUntilClosed() {
        // The image address names a file that doesn't exist. BannerActivity's background load then
        // fails quietly, and only the text and buttons are checked.
        val banner = """"img_url":"file:///none.png","title_txt":"Camp","desc_txt":"Summer","btn_txt":"Go","url":"https://example.com/c""""
        assertEquals("open", call("""{"method":"setRecommUrl",$banner}""").getString("state"))
        // openRecomm answers Y while the banner is open.
        assertEquals("Y", call("""{"method":"openRecomm"}""").getString("useYN"))
        val screen = openBannerScreen()
        assertEquals("Camp", screen.findViewById<TextView>(ViewIds.bannerTitle).text.toString())
        // The first button opens its link elsewhere and closes the banner screen.
        screen.findViewById<Button>(ViewIds.bannerButton).performClick()
        assertEquals(Uri.parse("https://example.com/c"), shadowOf(screen).nextStartedActivity.data)
        assertTrue(screen.isFinishing)
        // No second pair was given, so the second button stays hidden.
        assertTrue(!screen.findViewById<Button>(ViewIds.bannerButton2).isShown)

        // Adding btn_txt2 and url2 shows the second button with its text.
        call("""{"method":"setRecommUrl",$banner,"btn_txt2":"More","url2":"https://example.com/d"}""")
        val second = openBannerScreen().findViewById<Button>(ViewIds.bannerButton2)
        assertEquals("More", second.text.toString())
        assertTrue(second.isShown)

        // A close from the main screen is remembered: openRecomm then answers N, and a new
        // setRecommUrl reports closed instead of opening.
        activity.findViewById<Button>(ViewIds.bannerClose).performClick()
        assertEquals("N", call("""{"method":"openRecomm"}""").getString("useYN"))
        assertEquals("closed", call("""{"method":"setRecommUrl",$banner}""").getString("state"))
    }

    private fun openBannerScreen(): android.app.Activity {
        // The click starts the banner screen. The started intent is read from the application's
        // shadow, and the class it names is built and brought to resumed.
        activity.findViewById<android.view.View>(ViewIds.bannerOpen).performClick()
        val intent = shadowOf(activity.application).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).setup().get()
    }
}
