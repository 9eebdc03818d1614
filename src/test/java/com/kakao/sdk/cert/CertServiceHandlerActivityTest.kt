/*
 * Drives CertServiceHandlerActivity under Robolectric against a local CertServer. Each test gets
 * its own server, and the server's address goes into cert.server.url before any activity is built,
 * so the activity's sign service talks to it. The sign helper follows one request from launch to
 * the result that the caller's ResultReceiver gets. The other tests cover requests that lack a
 * part and the parcel form of SignStatusInfo.
 */
package com.kakao.sdk.cert

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.ResultReceiver
import certserver.CertServer
import com.kakao.sdk.cert.model.SignStatusInfo
import com.kakao.sdk.common.model.ClientError
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CertServiceHandlerActivityTest {
    /**
     * The server starts in the field initializer, before any activity exists. JUnit builds a new
     * instance of this class for each test, so each test starts a fresh server.
     */
    private val server = CertServer().also { System.setProperty("cert.server.url", it.url) }

    @After
    fun stopServer() {
        server.close()
        // The property is global to the JVM, so it is cleared to keep later tests from reaching a
        // closed server.
        System.clearProperty("cert.server.url")
    }

    /** Starts the activity as the SDK's caller does, brings it back from KakaoTalk and waits for its answer. */
    private fun sign(txId: String): Pair<Int, Bundle> {
        var answer: Pair<Int, Bundle>? = null
        // With a null handler, the receiver runs on the thread that sends the result, which is the
        // main thread here.
        val receiver = object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                answer = resultCode to resultData
            }
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), CertServiceHandlerActivity::class.java)
            .putExtra("key.bundle", Bundle().apply { putParcelable("key.result.receiver", receiver) })
            .putExtra("tx_id", txId)
            .putExtra("target_app_key", "app-key")
        // setup brings the activity to resumed, and along the way it opens the sign link for this
        // tx id.
        val controller = Robolectric.buildActivity(CertServiceHandlerActivity::class.java, intent).setup()
        val kakao = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Uri.parse("kakaotalk://me/cert/sign?tx_id=$txId"), kakao.data)

        // Pausing and resuming stands for the user coming back, which starts the status request on
        // a background thread.
        controller.pause().resume()
        val deadline = System.currentTimeMillis() + 10_000
        // The answer arrives through runOnUiThread, so the main looper is run again and again
        // until the answer lands or 10 seconds pass. On a timeout, answer!! fails the test.
        while (answer == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(controller.get().isFinishing)
        return answer!!
    }

    @Test
    fun signStatusReachesTheCaller() {
        // The request is made at 1,000 ms, expires at 301,000 ms and is signed at 60,000 ms. These
        // come back as the three dates checked below.
        server.request("tx-1", 1_000, 301_000)
        server.sign("tx-1", 60_000)
        val (code, data) = sign("tx-1")
        assertEquals(Activity.RESULT_OK, code)
        val info = data.getParcelable("key.sign_status_info", SignStatusInfo::class.java)!!
        assertEquals(SignStatusInfo("tx-1", Date(1_000), Date(301_000), Date(60_000)), info)

        // The server knows no such tx and answers 404. SignService turns that into a ClientError
        // whose message holds the code.
        val (failed, error) = sign("tx-unknown")
        assertEquals(CertServiceHandlerActivity.defaultCode, failed)
        val exception = error.getSerializable("key.exception", Throwable::class.java)
        assertTrue(exception is ClientError && exception.message!!.contains("404"))
    }

    @Test
    fun requestWithoutItsPartsFinishesAtOnce() {
        var code: Int? = null
        val receiver = object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                code = resultCode
            }
        }
        val app = RuntimeEnvironment.getApplication()
        // One intent lacks the receiver bundle and the other lacks the tx id. Both finish in
        // onCreate, and only the second has a receiver to report defaultCode to.
        for (intent in listOf(
            Intent(app, CertServiceHandlerActivity::class.java).putExtra("tx_id", "tx-3"),
            Intent(app, CertServiceHandlerActivity::class.java)
                .putExtra("key.bundle", Bundle().apply { putParcelable("key.result.receiver", receiver) }),
        )) {
            assertTrue(Robolectric.buildActivity(CertServiceHandlerActivity::class.java, intent).create().get().isFinishing)
        }
        assertEquals(CertServiceHandlerActivity.defaultCode, code)
    }

    @Test
    fun parcelKeepsNullDatesNull() {
        val parcel = Parcel.obtain()
        SignStatusInfo("tx-2", Date(5), null, null).writeToParcel(parcel, 0)
        // Writing moved the parcel's position to its end, so the position is reset before reading.
        parcel.setDataPosition(0)
        val read = SignStatusInfo.CREATOR.createFromParcel(parcel)
        assertEquals(Date(5), read.requestedAt)
        assertNull(read.requestExpiredAt)
        assertNull(read.signedAt)
    }
}
