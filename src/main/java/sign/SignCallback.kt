/*
 * Delivers SignService's result to CertServiceHandlerActivity. Both paths hop to the UI thread,
 * pass the status or the error on, and finish the activity. SignService calls exactly one of them
 * per request.
 */
package sign

import com.kakao.sdk.cert.CertServiceHandlerActivity
import com.kakao.sdk.cert.model.SignStatusInfo

/** Hands the sign service's answer to the activity on its own thread, then finishes it. */
internal class SignCallback(private val activity: CertServiceHandlerActivity) {
    fun onStatus(info: SignStatusInfo) = activity.runOnUiThread {
        CertServiceHandlerActivity.sendSignStatus(activity, info)
        activity.finish()
    }

    fun onError(e: Throwable) = activity.runOnUiThread {
        activity.sendError(e)
        activity.finish()
    }
}
