/*
 * Hands a signing transaction to KakaoTalk and reports the outcome back to the caller. onCreate
 * takes the ResultReceiver from the nested "key.bundle" extra and takes tx_id and target_app_key
 * from the outer extras, then opens a kakaotalk deep link. When the activity resumes after a
 * pause, it asks the sign service for the transaction's status. sendSignStatus and sendError send
 * results through the same receiver, with RESULT_OK or defaultCode. Any failure in onCreate is
 * logged, sent as a ClientError and ends the activity.
 */
package com.kakao.sdk.cert

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.os.ResultReceiver
import androidx.core.os.BundleCompat
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import logging.Logger
import sign.SignCallback
import sign.SignServiceProvider

internal class CertServiceHandlerActivity : Activity() {

    private val signService by lazy { SignServiceProvider().get() }

    private var resultReceiver: ResultReceiver? = null

    private lateinit var txId: String

    private var targetAppKey: String? = null

    /**
     * Stays false through the first onResume after onCreate, so the status query waits until the
     * user has left for KakaoTalk and come back. Nothing resets it, so every later resume queries
     * again.
     */
    private var paused = false

    /**
     * Does nothing if the receiver was never read, for example when the extras are missing.
     */
    fun sendError(e: Throwable) {
        resultReceiver?.send(defaultCode, Bundle().apply {
            putSerializable("key.exception", e)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            val params = intent.extras ?: throw IllegalArgumentException("no extras.")

            // tx_id and target_app_key are read from the outer extras, not from "key.bundle".
            params.getBundle("key.bundle")?.apply {
                resultReceiver = BundleCompat.getParcelable(this, "key.result.receiver", ResultReceiver::class.java)
                    ?: throw IllegalStateException()

                txId = params.getString("tx_id") ?: throw IllegalStateException("txId is not passed")

                targetAppKey = params.getString("target_app_key")

                val kakaoTalkIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("kakaotalk://me/cert/sign?tx_id=$txId"))
                startActivity(kakaoTalkIntent)
                Logger.instance.info("open kakaotalk for sign")
            } ?: throw IllegalArgumentException("no key.bundle.")
        } catch (t: Throwable) {
            Logger.instance.error(t)
            // Wraps the original throwable as the cause, so the receiver gets a ClientError with
            // Unknown and can still reach the real failure.
            sendError(ClientError(ClientErrorCause.Unknown).apply { initCause(t) })
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        super.onResume()

        // Only query the sign status once the activity comes back after being paused
        if (!paused) {
            return
        }

        // txId is set in onCreate before startActivity, which is what leads to the pause that
        // makes this line run.
        signService.sign(txId, targetAppKey, SignCallback(this))
    }

    companion object {
        /**
         * Result code for errors. It is 0, the value of Activity.RESULT_CANCELED, so it differs
         * from the RESULT_OK code used for a status.
         */
        const val defaultCode = 0

        internal fun sendSignStatus(activity: CertServiceHandlerActivity, signStatusInfo: Parcelable?) {
            activity.resultReceiver?.send(Activity.RESULT_OK, Bundle().apply {
                putParcelable("key.sign_status_info", signStatusInfo)
            })
        }
    }
}
