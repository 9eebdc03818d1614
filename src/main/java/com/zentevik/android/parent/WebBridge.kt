/*
 * Receives JSON requests from the page's JavaScript through postMessage, picks a handler by the
 * request's "method" field, and answers with a JSON reply passed to the activity's
 * sendCallbackToWeb under the name "returnMessage". Handlers that only read or write data return
 * the filled reply and postMessage sends it, while handlers that need the main thread or an
 * activity result make postMessage return early, and the reply is sent later by the handler or by
 * the activity. Persistent state lives in the activity's private preferences: the refresh token,
 * encrypted mute settings and an encrypted key-value storage object, all wiped by logout.
 */
package com.zentevik.android.parent

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.preference.PreferenceManager
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import fcm.FcmConstants
import logging.Logger
import org.json.JSONException
import org.json.JSONObject

@Suppress("DEPRECATION")
class WebBridge {
    /**
     * Used for toasts, default preferences, notification state and starting the settings screen.
     */
    private var context: Context
    /**
     * Assigned only by the two-argument constructor; every handler that touches preferences or the
     * UI goes through it.
     */
    protected lateinit var mActivity: MainActivity

    private val tag: String = WebBridge::class.java.simpleName

    constructor(mContext: Context) {
        this.context = mContext
    }

    constructor(context: Context, activity: MainActivity) : this(context) {
        this.context = context
        this.mActivity = activity
    }
    
    /**
     * Methods marked with JavascriptInterface run on a WebView background thread, which is why UI
     * work below is posted with runOnUiThread.
     */
    @JavascriptInterface
    fun postMessage(param: String?) {
        Logger.log(tag, "tab - [JAVASCRIPT IN] : $param")

        var retJson = JSONObject()
        // A null or empty message gets "bad_request" with no "callback" field.
        if (param == null || param.isEmpty()) {
            retJson.put("result", "bad_request")
        } else {
            // Text that is not valid JSON makes this constructor throw, and no reply is sent.
            val jsonObj = JSONObject(param)
            // optString yields "" for a missing field, so {"foo":1} reaches the else branch and
            // replies {"callback":"","result":"none_method"}.
            val method = jsonObj.optString("method")
            retJson.put("callback", method)

            if (method != null) {
                // Branches ending in return reply asynchronously; the others replace retJson and
                // fall through to sendResult.
                when (method) {
                    "getVersion" -> { handleGetVersion(retJson); return }
                    "openInBrowser" -> { handleOpenInBrowser(jsonObj, retJson); return }
                    "openRecomm" -> { handleOpenRecomm(retJson); return }
                    "setRecommUrl" -> { handleSetRecommUrl(jsonObj, retJson); return }
                    "setToken" -> retJson = handleSetToken(jsonObj, retJson)
                    "getToken" -> retJson = handleGetToken(retJson)
                    "setMute" -> retJson = handleSetMute(jsonObj, retJson)
                    "getMute" -> retJson = handleGetMute(retJson)
                    "setStorage" -> retJson = handleSetStorage(jsonObj, retJson)
                    "getStorage" -> retJson = handleGetStorage(jsonObj, retJson)
                    "showToast" -> retJson = handleShowToast(jsonObj, retJson)
                    "requestPermission" -> { handleRequestPermission(retJson); return }
                    "requestNotiSetting" -> retJson = handleRequestNotiSetting(retJson)
                    "shareMessage" -> { handleShareMessage(jsonObj, retJson); return }
                    "logout" -> retJson = handleLogout(retJson)
                    else -> retJson.put("result", "none_method")
                }
            } else {
                retJson.put("result", "none_method")
            }
        }
        sendResult(retJson.toString())
    }

    /**
     * Lets the page detect that it runs inside the Android app.
     */
    @JavascriptInterface
    fun InvokesIsModel(): String { return "Android" }

    /**
     * Hands the URL to showAlert on the main thread.
     */
    @JavascriptInterface
    fun visiblePopup(url: String?) { mActivity.runOnUiThread { mActivity.showAlert(url) } }

    @JavascriptInterface
    fun closePopup() { }

    /**
     * Every synchronous reply and every early failure reply passes through here.
     */
    private fun sendResult(msg: String) {
        mActivity.sendCallbackToWeb("returnMessage", msg)
    }

    private fun handleGetVersion(retJson: JSONObject) {
        // requestAppUpdateInfo receives the reply object and is left to fill and send it.
        mActivity.runOnUiThread { mActivity.requestAppUpdateInfo(retJson) }
    }

    private fun handleOpenInBrowser(jsonObj: JSONObject, retJson: JSONObject) {
        val targetUrl = jsonObj.optString("url")
        // postMessage has already returned, so the failure reply must be sent here.
        if (targetUrl.isEmpty()) {
            retJson.put("result", "fail")
            sendResult(retJson.toString())
            return
        }
        mActivity.runOnUiThread {
            // A JSONException raised while replying is printed and swallowed, so the page gets no
            // answer in that case.
            try { mActivity.openUrlAndReply(targetUrl, retJson) } catch (e: JSONException) { e.printStackTrace() }
        }
    }

    private fun handleOpenRecomm(retJson: JSONObject) {
        mActivity.runOnUiThread {
            try { mActivity.replyWithUseYn(retJson) } catch (e: JSONException) { e.printStackTrace() }
        }
    }

    private fun handleSetRecommUrl(jsonObj: JSONObject, retJson: JSONObject) {
        val imgUrl = jsonObj.optString("img_url")
        val title = jsonObj.optString("title_txt")
        val desc = jsonObj.optString("desc_txt")
        val btnTxt = jsonObj.optString("btn_txt")
        val url = jsonObj.optString("url")
        val btnTxt2 = jsonObj.optString("btn_txt2")
        val url2 = jsonObj.optString("url2")

        // Only "url" is required; the other banner fields become "" when absent.
        if (url.isEmpty()) {
            retJson.put("result", "fail")
            sendResult(retJson.toString())
            return
        }
        mActivity.runOnUiThread {
            try { mActivity.showBanner(imgUrl, title, desc, btnTxt, url, btnTxt2, url2, retJson) } catch (e: JSONException) { e.printStackTrace() }
        }
    }

    /**
     * A missing "refresh_token" stores "", and the reply is "ok" in every case.
     */
    private fun handleSetToken(jsonObj: JSONObject, retJson: JSONObject): JSONObject {
        val pref = mActivity.getPreferences(Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("refresh_token", jsonObj.optString("refresh_token"))
        editor.apply()
        return retJson.put("result", "ok")
    }

    /**
     * The reply carries the stored refresh token, or "" if none was set, plus the FCM token from
     * FcmConstants.
     */
    private fun handleGetToken(retJson: JSONObject): JSONObject {
        val pref = mActivity.getPreferences(Context.MODE_PRIVATE)
        retJson.put("refresh_token", pref.getString("refresh_token", ""))
        mActivity.doNothing()
        retJson.put("fcm_token", FcmConstants.token)
        return retJson.put("result", "ok")
    }

    /**
     * The mute object is encrypted and written to both the activity's preferences and the default
     * shared preferences, while getMute reads only the activity copy; a missing or non-object
     * "mute" writes nothing but still replies "ok".
     */
    private fun handleSetMute(jsonObj: JSONObject, retJson: JSONObject): JSONObject {
        val mute = jsonObj.optJSONObject("mute")
        if (mute != null) {
            val pref = mActivity.getPreferences(Context.MODE_PRIVATE)
            val edit = pref.edit()
            edit.putString("mute", ApplicationClass.encrypt(mute.toString()))
            edit.apply()
        }
        if (mute != null) {
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            val edit = pref.edit()
            edit.putString("mute", ApplicationClass.encrypt(mute.toString()))
            edit.apply()
        }
        return retJson.put("result", "ok")
    }

    private fun handleGetMute(retJson: JSONObject): JSONObject {
        val sharedPref = mActivity.getPreferences(Context.MODE_PRIVATE)
        // With nothing stored, the default is encrypted and then decrypted below, so the reply
        // carries useYN "N" from 21:00 to 09:00.
        val muteStr = sharedPref.getString(
            "mute",
            ApplicationClass.encrypt("""{"useYN":"N","startTime":"21:00","endTime":"09:00"}""")
        )
        retJson.put("mute", JSONObject(ApplicationClass.decrypt(muteStr)))
        return retJson.put("result", "ok")
    }

    /**
     * The first write stores the request's storage object as given (or an empty object), keeping
     * its value types; later writes decrypt the stored object and overwrite only the sent keys,
     * with values turned into strings. Example: stored {"a":"1"} plus request {"a":2,"b":"x"}
     * gives {"a":"2","b":"x"}. Keys are never removed except by logout.
     */
    private fun handleSetStorage(jsonObj: JSONObject, retJson: JSONObject): JSONObject {
        val pref = mActivity.getPreferences(Context.MODE_PRIVATE)
        val editor = pref.edit()
        val currentStorage = pref.getString("storage", "")
        val storageObj: JSONObject
        val sessionObj = jsonObj.optJSONObject("storage")
        if (currentStorage!!.isEmpty()) {
            storageObj = sessionObj ?: JSONObject()
        } else {
            storageObj = JSONObject(ApplicationClass.decrypt(currentStorage))
            // Once storage exists, a request without a "storage" object throws at this assertion.
            val keys = sessionObj!!.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                storageObj.put(key, sessionObj.optString(key))
            }
        }
        editor.putString("storage", ApplicationClass.encrypt(storageObj.toString()))
        editor.apply()
        return retJson.put("result", "ok")
    }

    /**
     * Replies "fail" for an empty key, "none" when nothing is stored or the key is absent, and
     * otherwise the key with its value as a string.
     */
    private fun handleGetStorage(jsonObj: JSONObject, retJson: JSONObject): JSONObject {
        val key = jsonObj.optString("key")
        if (key.isEmpty()) return retJson.put("result", "fail")
        val pref = mActivity.getPreferences(Context.MODE_PRIVATE)
        val currentStorage = pref.getString("storage", "")
        if (currentStorage!!.isEmpty()) return retJson.put("result", "none")
        val storageObj = JSONObject(ApplicationClass.decrypt(currentStorage))
        if (storageObj.has(key)) {
            retJson.put("key", key)
            retJson.put("value", storageObj.optString(key))
            return retJson.put("result", "ok")
        }
        return retJson.put("result", "none")
    }

    private fun handleShowToast(jsonObj: JSONObject, retJson: JSONObject): JSONObject {
        val msg = jsonObj.optString("msg")
        // An absent "msg" shows an empty toast; the reply is "ok" either way.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        return retJson.put("result", "ok")
    }

    private fun handleRequestPermission(retJson: JSONObject) {
        // Asks for every permission group; ensurePermissions receives the reply and answers the
        // page.
        mActivity.runOnUiThread { mActivity.ensurePermissions(MainActivity.PERMISSION_GROUP.ALL, retJson) }
    }

    private fun handleRequestNotiSetting(retJson: JSONObject): JSONObject {
        // The state is reported at once; when it is denied the settings screen opens, and the
        // reply does not wait for the user's choice.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            retJson.put("state", "granted")
        } else {
            retJson.put("state", "denied")
            mActivity.runOnUiThread {
                val intent = Intent()
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                // Android O and later read the package from EXTRA_APP_PACKAGE; older versions read
                // the "app_package" and "app_uid" extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                } else {
                    intent.putExtra("app_package", context.packageName)
                    intent.putExtra("app_uid", context.applicationInfo.uid)
                }
                context.startActivity(intent)
            }
        }
        return retJson.put("result", "ok")
    }

    @SuppressLint("InlinedApi")
    private fun handleShareMessage(jsonObj: JSONObject, retJson: JSONObject) {
        // A fixed default title is used when "title" is absent.
        val title = jsonObj.optString("title", "온리원 학부모")
        // trimIndent removes the shared indentation, so text "Hi" and url "u" give "Hi", a blank
        // line, then "u".
        val text = """
            ${jsonObj.optString("text")}
            
            ${jsonObj.optString("url")}
            """.trimIndent()

        mActivity.runOnUiThread {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/*"
            intent.putExtra(Intent.EXTRA_TEXT, text)
            val chooserIntent = Intent.createChooser(intent, title)
            mActivity.startActivity(chooserIntent)
            // "ok" is sent as soon as the chooser starts, not after the user shares.
            try {
                retJson.put("result", "ok")
                sendResult(retJson.toString())
            } catch (e: JSONException) { e.printStackTrace() }
        }
    }

    private fun handleLogout(retJson: JSONObject): JSONObject {
        val pref = mActivity.getPreferences(Context.MODE_PRIVATE)
        val editor = pref.edit()
        // Clears every key in the activity's preferences: refresh token, that copy of mute, and
        // storage; the mute copy in default preferences stays.
        editor.clear()
        editor.apply()
        // The same reply object goes to clearWebDataAndCookies while this method also returns it
        // with "ok".
        mActivity.runOnUiThread { mActivity.clearWebDataAndCookies(retJson) }
        return retJson.put("result", "ok")
    }
}
