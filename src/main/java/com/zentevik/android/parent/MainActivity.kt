/*
 * Runs the parent web site inside a WebView and connects it to native features. onCreate shows a
 * splash screen and sets up the file chooser result handler and the update manager. Each onResume
 * before the page is ready fetches an FCM token, and the token listener calls initWebView, which
 * configures the WebView, loads the site, stores the token and sets cookies; later resumes load
 * any deep-link path kept by handleIntent. Page requests reach public methods such as
 * ensurePermissions, showBanner and requestAppUpdateInfo, which fill the given JSONObject and pass
 * it to sendCallbackToWeb, which evaluates returnMessage on the UI thread. applyBridgeFor adds or
 * removes the JavaScript interface before each navigation, and each load of the home page runs the
 * device and installer checks.
 */
package com.zentevik.android.parent

import app.BannerLauncher
import app.Layouts
import app.Strings
import app.ViewIds

import badge.Badge

import fcm.FcmConstants

import security.IntegrityChecker

import util.FailedType
import util.Logger

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.firebase.messaging.FirebaseMessaging

import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONException
import org.json.JSONObject


class MainActivity : AppCompatActivity() {

    /**
     * Implemented in the native-lib library that the companion object loads; enforceInstallerCheck
     * treats any result other than NONE as a detected debugging tool.
     */
    external fun checkDebugToolJNI(): String

    private var mWebview: WebView? = null
    private var mActivity: Activity? = null
    /**
     * Set to true only at the end of initWebView; until then onResume requests a token instead of
     * loading the deep-link path.
     */
    private var isPageStartCompleted: Boolean = false
    /**
     * Last token passed to initWebView; setFcmCookies writes it into the fcmToken cookie.
     */
    private var fcmToken: String = ""
    /**
     * Read from the launching intent's FCM_TYPE extra, empty when the extra is absent, and sent as
     * the FcmType query parameter of the first page load.
     */
    private var fcmType: String? = ""
    private val NONE: String = "NONE"

    /**
     * Message from the latest ensurePermissions call; onRequestPermissionsResult fills it, sends
     * it and clears it, so only one pending request is tracked at a time.
     */
    private var mPendingCallbackData: JSONObject? = null

    /**
     * Callback of the file input that is currently open; every result path sets this back to null
     * after answering it, and launchFileChooser answers an older callback with null before
     * replacing it.
     */
    private var mUploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI of the file prepared for a camera capture; the chooser result uses it when the
     * camera returns no data, and otherwise the file is deleted.
     */
    private var mCameraPhotoPath: Uri? = null

    /**
     * Path relative to the site root taken from a deep link, such as community?id=3; onResume or
     * initWebView loads it once and then resets it to empty.
     */
    private var communityUrl: String = ""

    /**
     * True for 2000 ms after a back press at the start of the history; a second press inside that
     * window finishes the activity.
     */
    private var backPressedHandled = false

    // Google sign-in client
    private var mGoogleSignInClient: GoogleSignInClient? = null

    // Android API (In-App update)
    private var mAppUpdateManager: AppUpdateManager? = null

    /**
     * Selects the permission list in ensurePermissions: ALL for the full list, UPLOAD for the
     * camera alone, which is checked before a file chooser opens.
     */
    enum class PERMISSION_GROUP {
        ALL,
        UPLOAD
    }

    private lateinit var mFileChooseResultLauncher: ActivityResultLauncher<Intent>
    /**
     * Registered while the activity is being constructed, because the result API only accepts
     * registration before the activity is started; the result is only logged.
     */
    private val mNotificationPermissionResultLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { isGranted: Boolean ->
            Logger.debug("Main", "tab - [Notification] isGranted : " + isGranted)
        }

    /**
     * When the WebView has history, the bridge is set for the previous entry's URL before goBack,
     * because history navigation does not pass through shouldOverrideUrlLoading.
     */
    override fun onBackPressed() {
        if (mWebview == null) {
            return
        }

        if (mWebview!!.canGoBack()) {
            val history = mWebview!!.copyBackForwardList()
            history.getItemAtIndex(history.currentIndex - 1)?.let { applyBridgeFor(mWebview, it.url) }
            mWebview!!.goBack()
        } else {
            if (backPressedHandled) {
                finish()
                super.onBackPressed()
            } else {
                Snackbar.make(mContentLayout!!, resources.getString(Strings.backPressExit), Snackbar.LENGTH_SHORT).show()

                backPressedHandled = true
                // Handler() without a looper binds to the calling thread's looper, here the main
                // thread.
                Handler().postDelayed({ backPressedHandled = false }, 2000)
            }
        }
    }
    
    /**
     * Requests made on API 26 are dropped, so the sensor-portrait lock set in onCreate takes
     * effect only on other versions.
     */
    override fun setRequestedOrientation(requestedOrientation: Int) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            super.setRequestedOrientation(requestedOrientation)
        } 
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // enableEdgeToEdge runs before super.onCreate; the insets listener below then pads the
        // root view by the system bar sizes, so content is not drawn under the bars.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(Layouts.main)

        // Stored in the companion object; onBackPressed anchors its Snackbar to this view.
        mContentLayout = findViewById<FrameLayout>(android.R.id.content)

        mActivity = this

        val rootView = findViewById<View>(ViewIds.root)
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        fcmType = intent.getStringExtra("FCM_TYPE") ?: ""

        val sID = getString(Strings.badgeId)
        Badge.setBadge(this, sID)

        // The splash stays visible until scheduleHideSplash runs, either from initWebView or from
        // the 8-second fallback below.
        findViewById<View>(ViewIds.splash).visibility = View.VISIBLE
        window.statusBarColor = Color.parseColor("#ee2e27")

        // Hands the file chooser result to the web page's upload callback.
        mFileChooseResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                if (mUploadMessage == null) {
                    return@registerForActivityResult
                }

                // Example: a camera capture returns RESULT_OK with no data, so the prepared file
                // URI is delivered and kept; a gallery pick returns its own URI, so the camera
                // file is deleted; a cancel delivers null and also deletes the camera file.
                var results = if (result.resultCode == RESULT_OK) {
                    if (result.data == null) mCameraPhotoPath else result.data?.data
                } else {
                    null
                }

                if (result.resultCode == RESULT_OK) {
                    // Reached when the result carried an intent without a URI; the camera file is
                    // used if one was created, otherwise the page receives null.
                    if (results == null) {
                        results = if (mCameraPhotoPath != null) {
                            mCameraPhotoPath
                        } else {
                            mUploadMessage?.onReceiveValue(null)
                            mUploadMessage = null
                            return@registerForActivityResult
                        }
                    }

                    mUploadMessage?.onReceiveValue(arrayOf(results!!))
                } else {
                    mUploadMessage?.onReceiveValue(null)
                }
                mUploadMessage = null
                // The photo file made for the camera is not used: delete it
                if (results != mCameraPhotoPath) mCameraPhotoPath?.let { contentResolver.delete(it, null, null) }
                mCameraPhotoPath = null
            }


        // Google API
        val gso = GoogleSignInOptions.Builder(
            GoogleSignInOptions.DEFAULT_SIGN_IN,
        )
            .requestEmail()
            .build()

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)


        // Android API
        mAppUpdateManager = AppUpdateManagerFactory.create(this)

        // Deep Linking
        handleIntent(intent)

        // Hide splash screen with time-out
        Handler().postDelayed({
            // Fallback for a token that has not arrived within 8000 ms: the splash is hidden and
            // the home page requested, but mWebview is still null until initWebView has run, and
            // in that case loadUrl is skipped.
            if (findViewById<View>(ViewIds.splash).visibility == View.VISIBLE) {
                scheduleHideSplash()
                applyBridgeFor(mWebview, "https://parent.smart-zentevik.com/")
                mWebview?.loadUrl("https://parent.smart-zentevik.com/")
            }
        }, 8000)

        // MARK: Security Enhancement Feature Start
        SecurityHelper(this, this).runChecks()
        // MARK: Security Enhancement Feature End
    }

    /**
     * Does nothing if the splash is already hidden; otherwise it hides the splash 2000 ms later
     * and resets the status bar colour, so a second call inside that window posts another
     * identical hide.
     */
    private fun scheduleHideSplash() {
        if (findViewById<View>(ViewIds.splash).visibility != View.VISIBLE) {
            return
        }

        Handler().postDelayed({
            findViewById<View>(ViewIds.splash).visibility = View.GONE
            window.statusBarColor = Color.parseColor("#000000")
        }, 2000)
    }

    /**
     * A deep link sent to an existing instance arrives here; handleIntent only stores the path,
     * and the following onResume loads it once the page is ready.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()

        // 앱 푸시 등록 확인
        if (isPageStartCompleted) {
            val communityUrl = this.communityUrl
            // The deep-link path is loaded over the current page and then cleared, so later
            // resumes do not load it again.
            if (communityUrl.isNotEmpty()) {
                applyBridgeFor(mWebview, "https://parent.smart-zentevik.com/" + communityUrl)
                mWebview?.loadUrl("https://parent.smart-zentevik.com/" + communityUrl)
                this.communityUrl = ""
            }
        } else {
            // Get FCM Token
            requestFcmToken()
        }
    }

    ////////////////////////// Custom functions ///////////////////////////////////
    private fun handleIntent(intent: Intent) {
        // Only intents with the app's custom scheme are handled; their query is kept behind a
        // community? prefix, so a query of id=7 becomes community?id=7. The data URI is assumed
        // non-null for that scheme.
        val scheme = intent.scheme
        if (scheme != null && scheme == "onlyoneparents") {
            val data: Uri = intent.data!!
            communityUrl = "community?" + data.query
            Logger.debug("MainActivity", "tab - communityUrl : $communityUrl")
        }
    }

    /**
     * POST_NOTIFICATIONS exists from API 33 on; on older versions nothing is requested.
     */
    private fun checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            )
            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                Logger.debug("Main", "tab - [Notification] POST_NOTIFICATIONS == PERMISSION_GRANTED")
            } else {
                mNotificationPermissionResultLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Called only from the FCM token listener, once for each token request.
     */
    private fun initWebView(token: String) {
        fcmToken = token

        mWebview = findViewById<WebView>(ViewIds.webView)
        if (mWebview != null) {
            val webSettings = mWebview!!.settings

            webSettings.javaScriptEnabled = true // allow javascript
            webSettings.domStorageEnabled = true // local storage
            webSettings.builtInZoomControls = true // control to zoom
            webSettings.setSupportZoom(true) // allow zoom
            webSettings.displayZoomControls = false // hide zoom ui
            webSettings.textZoom = 100 // Font size independence.
            // With mixed content never allowed, an HTTPS page cannot load HTTP subresources.
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            mWebview!!.webViewClient = ParentWebViewClient()

            mWebview!!.webChromeClient = object : WebChromeClient() {
                override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                    return super.onJsAlert(view, url, message, result)
                }

                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: WebChromeClient.FileChooserParams,
                ): Boolean {
                    // The camera permission is checked first. If it is missing, the request dialog
                    // opens and the page receives null at once, so the user has to tap the input
                    // again after granting.
                    val valid = ensurePermissions(PERMISSION_GROUP.UPLOAD, null)
                    if (valid) {
                        launchFileChooser(filePathCallback)
                    } else {
                        filePathCallback.onReceiveValue(null)
                    }
                    // Returning true tells the WebView that this code has taken filePathCallback
                    // and will answer it.
                    return true
                }
            }

            // Registered before the first load; later navigations keep or remove it through
            // applyBridgeFor.
            mWebview!!.addJavascriptInterface(WebBridge(this, this), "AndroidParent")


            // Without an FCM_TYPE extra the query becomes FcmType= with an empty value.
            val finalUrl = "https://parent.smart-zentevik.com/?FcmType=$fcmType"


            // Load the initial URL
            mWebview!!.loadUrl(finalUrl)



            // Log the current cookie
            Logger.debug("CookieManager", "tab - cookie : "+ CookieManager.getInstance().getCookie("https://parent.smart-zentevik.com/"))


            // These preferences belong to this activity alone. A token that differs from the
            // stored one, including on the first run when the stored value is empty, clears the
            // web cache and cookies; the new token is then saved with commit, which writes
            // synchronously.
            val appPref = getPreferences(MODE_PRIVATE)
            val edit = appPref.edit()
            val preToken = appPref.getString("fcm_token_2", "")
            if (token != preToken) {
                clearWebDataAndCookies(null)
            }

            edit.putString("fcm_token_2", token)
            edit.commit()

            // Logic for Cookie
            setFcmCookies()

            // A deep link captured in onCreate, before the WebView existed, is loaded here.
            if (communityUrl.isNotEmpty()) {
                applyBridgeFor(mWebview, "https://parent.smart-zentevik.com/" + communityUrl)
                mWebview?.loadUrl("https://parent.smart-zentevik.com/" + communityUrl)
                communityUrl = ""
            }

            isPageStartCompleted = true

            scheduleHideSplash()
        }
    }

    /**
     * Exposes AndroidParent only to https URLs whose lowercased host equals the site domain or
     * ends with a dot plus that domain; any other URL, an http URL or null removes it. Interface
     * changes reach JavaScript only after the next page load, so every caller runs this just
     * before loading.
     */
    private fun applyBridgeFor(view: WebView?, url: String?) {
        val uri = url?.toUri()
        val host = uri?.host?.lowercase()
        val isOwnSite = uri?.scheme == "https" && host != null &&
            (host == "smart-zentevik.com" || host.endsWith(".smart-zentevik.com"))
        if (isOwnSite) {
            view?.addJavascriptInterface(WebBridge(this, this), "AndroidParent")
        } else {
            view?.removeJavascriptInterface("AndroidParent")
        }
    }

    /**
     * Both cookies are scoped to the parent domain, so every subdomain receives the FCM token and
     * the app version label.
     */
    private fun setFcmCookies() {
        val cookieManager: CookieManager? = CookieManager.getInstance()
        if (cookieManager != null) {
            cookieManager.setAcceptCookie(true)
            cookieManager.setCookie("https://parent.smart-zentevik.com/", "fcmToken=$fcmToken ; Domain=.smart-zentevik.com")
            cookieManager.setCookie("https://parent.smart-zentevik.com/", "appVersion=android_35_1.0.30 ; Domain=.smart-zentevik.com")
        }
    }

    /**
     * evaluateJavascript has to run on the UI thread, so callers on any thread are routed through
     * runOnUiThread.
     */
    fun sendCallbackToWeb(callback: String, param: String) {
        runOnUiThread { sendJavascriptCallback(callback, param, this) }
    }

    @Throws(JSONException::class)
    fun replyWithUseYn(callbackMessage: JSONObject) {
        // useYN becomes N once the user has closed the banner in showBanner, and is Y otherwise.
        callbackMessage.put("result", "ok")
        callbackMessage.put("useYN", if (bannerDismissed) "N" else "Y")
        val message = callbackMessage.toString()
        sendCallbackToWeb("returnMessage", message)
    }

    /**
     * Returns true only when every permission in the group is already granted. At the first
     * missing permission it requests the whole list with request code 1 and returns false, and the
     * answer arrives in onRequestPermissionsResult. callbackMessage is stored in every case.
     */
    fun ensurePermissions(permissionGroup: PERMISSION_GROUP?, callbackMessage: JSONObject?): Boolean {
        mPendingCallbackData = callbackMessage

        var permissions: Array<String?>? = null

        if (permissionGroup == PERMISSION_GROUP.ALL) {
            permissions = arrayOf<String?>(
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS,
            )
        } else if (permissionGroup == PERMISSION_GROUP.UPLOAD) {
            permissions = arrayOf<String?>(
                Manifest.permission.CAMERA,
            )
        }

        for (permission in permissions!!) {
            val hasPermission = ContextCompat.checkSelfPermission(this@MainActivity, permission!!)

            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this@MainActivity, permissions, 1)
                return false
            }
        }

        return true
    }

    @Suppress("deprecation")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // A null pending message, as with the camera check before a file chooser, means no page is
        // waiting, so nothing is sent.
        if (mPendingCallbackData == null) {
            return
        }

        // Request code 1 is the one ensurePermissions uses. Only CALL_PHONE adds a state field;
        // for example, a denied CALL_PHONE gives state=denied and result=ok even if the other
        // permissions were granted.
        if (requestCode == 1) {
            try {
                for (i in permissions.indices) {
                    val permission = permissions[i]
                    val result = grantResults[i]

                    if (permission == Manifest.permission.CALL_PHONE) {
                        mPendingCallbackData?.put("state", if (result == PackageManager.PERMISSION_GRANTED) "granted" else "denied")
                    }
                }
                mPendingCallbackData?.put("result", "ok")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            sendCallbackToWeb("returnMessage", mPendingCallbackData.toString())
        }

        mPendingCallbackData = null
    }

    /**
     * Both outcomes end in initWebView; on failure the token saved by an earlier run is reused, or
     * an empty string if none was saved.
     */
    private fun requestFcmToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Logger.warn("MainActivity", "tab - getInstanceId failed : ${task.exception}")
                // Load the site anyway, with the last token that came
                initWebView(getPreferences(MODE_PRIVATE).getString("fcm_token_2", "")!!)
                return@addOnCompleteListener
            }

            // Get new Instance ID token
            val token = task.result

            Logger.debug("Debug", "tab - FCM token: $token")
            FcmConstants.token = token

            // Notification permission is asked for only after a token has been obtained.
            checkNotificationPermission()

            initWebView(token)
        }
    }

    /**
     * The chooser offers gallery apps plus the camera intent as an extra entry; the camera writes
     * to a FileProvider URI created here, which the result handler in onCreate either uses or
     * deletes.
     */
    private fun launchFileChooser(uploadMessage: ValueCallback<Array<Uri>>) {
        if (mUploadMessage != null) {
            mUploadMessage?.onReceiveValue(null)
        }
        mUploadMessage = uploadMessage

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        try {
            // The authority must match the FileProvider declared for the app, or getUriForFile
            // throws. If the file cannot be created, mCameraPhotoPath keeps its previous value,
            // normally null.
            mCameraPhotoPath = FileProvider.getUriForFile(this, "com.zentevik.android.parent", this.createImageFile())
        } catch (ex: IOException) {
            Logger.error("Error", "tab - createFile exception : " + ex)
        }

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoPath)

        val photoSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
        photoSelectionIntent.type = MediaStore.Images.Media.CONTENT_TYPE
        photoSelectionIntent.data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        val chooserTitleString = resources.getString(Strings.chooserTitle)
        val chooserIntent = Intent.createChooser(photoSelectionIntent, chooserTitleString)
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(takePictureIntent))

        try {
            mFileChooseResultLauncher.launch(Intent.createChooser(chooserIntent, "Select File"))
        } catch (anfe: ActivityNotFoundException) {
            // When no app can handle the chooser, the page callback receives null straight away
            // and a toast is shown.
            uploadMessage.onReceiveValue(null)
            val errorToastCannotOpenGallery = resources.getString(Strings.cannotOpenGallery)
            Toast.makeText(this@MainActivity, errorToastCannotOpenGallery, Toast.LENGTH_SHORT).show()
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // createTempFile puts random characters between prefix and suffix, so two captures in the
        // same second still get separate files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "onlyone_" + timeStamp + "_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)

        return File.createTempFile(imageFileName, ".png", storageDir)
    }

    private fun openBannerAction(
        imageUrl: String,
        title: String,
        desc: String,
        btnText: String,
        url: String,
        btnText2: String,
        url2: String,
    ) {
        val bannerLauncher = BannerLauncher()
        // The two-button form is used when either the second label or the second URL is non-empty.
        val hasSubAction = (btnText2.isEmpty() == false || url2.isEmpty() == false)
        if (!hasSubAction) {
            bannerLauncher.show(
                baseContext,
                imageUrl,
                title,
                desc,
                btnText,
                url,
            )
        } else {
            bannerLauncher.showWithSecondButton(
                baseContext,
                imageUrl,
                title,
                desc,
                btnText,
                url,
                btnText2,
                url2,
            )
        }
    }

    /**
     * Runs four checks in order, and any failure shows a toast and kills the process: the native
     * debugging-tool probe, the IntegrityChecker callback for a hash mismatch or rooting, USB
     * debugging enabled while USB is connected, and an installer that is null or does not start
     * with the Play Store package name. Other FailedType values are ignored.
     */
    private fun enforceInstallerCheck() {
        val isDebugToolExist = (checkDebugToolJNI() != this.NONE)
        if (isDebugToolExist) {
            Toast.makeText(applicationContext, resources.getString(Strings.debuggingDetected), Toast.LENGTH_SHORT).show()
            android.os.Process.killProcess(android.os.Process.myPid())
            return
        }

        try {
            IntegrityChecker(
                this,
                { type: FailedType, data: Any? ->
                    when (type) {
                        FailedType.HASHING_VERIFY_ERROR -> {
                            Toast.makeText(applicationContext, resources.getString(Strings.hashingVerifyError), Toast.LENGTH_SHORT).show()
                            android.os.Process.killProcess(android.os.Process.myPid())
                        }

                        FailedType.DEVICE_ROOTING -> {
                            Toast.makeText(applicationContext, resources.getString(Strings.deviceRooting), Toast.LENGTH_SHORT).show()
                            android.os.Process.killProcess(android.os.Process.myPid())
                        }

                        else -> {}
                    }
                },
            ).check()
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }

        // Fails only when ADB is enabled and USB is connected at the same time; ADB switched on
        // with no cable attached passes.
        val isDeviceUsbDebug = (Settings.Secure.getInt(applicationContext.contentResolver, Settings.Secure.ADB_ENABLED, 0) == 1)
        val isUsbConnected = isUsbConnected(applicationContext)
        val isUsbDebugEnabledAndConnected = (isDeviceUsbDebug && isUsbConnected)
        if (isUsbDebugEnabledAndConnected) {
            Toast.makeText(applicationContext, resources.getString(Strings.debuggingDetected), Toast.LENGTH_SHORT).show()
            android.os.Process.killProcess(android.os.Process.myPid())
            return
        }

        // getInstallerPackageName returns null when no installer was recorded, which fails the
        // check like any other installer would.
        val installer = packageManager.getInstallerPackageName(packageName)
        Logger.debug("MainActivity", "tab - installer : " + installer)
        val isValidInstaller: Boolean = (installer != null && installer.startsWith("com.android.vending"))
        if (isValidInstaller == false) {
            Toast.makeText(applicationContext, resources.getString(Strings.invalidInstaller), Toast.LENGTH_SHORT).show()
            android.os.Process.killProcess(android.os.Process.myPid())
            return
        }
    }

    /**
     * registerReceiver with a null receiver registers nothing and returns the last sticky
     * broadcast for the action, or null if none has been sent.
     */
    private fun isUsbConnected(context: Context): Boolean {
        val intentFilter = IntentFilter("android.hardware.usb.action.USB_STATE")
        val intent = context.registerReceiver(null, intentFilter)

        // Check if the extras are not null before reading
        if (intent == null || intent.extras == null) {
            return false
        }

        return intent.getBooleanExtra("connected", false)
    }

    /**
     * mWebview must already exist. clearCache(true) also deletes cached files on disk. Cookie
     * removal runs asynchronously, and when a message is given its callback sends ok or fail; the
     * FCM cookies are set again and flushed right away.
     */
    fun clearWebDataAndCookies(callbackMessage: JSONObject?) {
        mWebview!!.clearCache(true)

        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies { aBoolean ->
            Logger.debug("onReceiveValue", "tab - removeAllCookies : " + aBoolean)
            if (callbackMessage != null) {
                try {
                    val result = if (aBoolean) "ok" else "fail"
                    callbackMessage.put("result", result)
                    val data = callbackMessage.toString()
                    sendCallbackToWeb("returnMessage", data)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

        setFcmCookies()
        cookieManager.flush()
    }

    /**
     * Set when the user taps close and never reset in this class, so for the rest of the
     * activity's life showBanner only reports closed.
     */
    private var bannerDismissed = false

    @Throws(JSONException::class)
    fun showBanner(
        imageUrl: String,
        title: String,
        desc: String,
        btnText: String,
        url: String,
        btnText2: String,
        url2: String,
        callbackMessage: JSONObject,
    ) {
        if (bannerDismissed) {
            callbackMessage.put("result", "ok")
            callbackMessage.put("state", "closed")
            val message = callbackMessage.toString()
            sendCallbackToWeb("returnMessage", message)
            return
        }

        // Click listeners are replaced on every call, so the open button always uses the arguments
        // of the latest call.
        findViewById<View>(ViewIds.banner).visibility = View.VISIBLE

        findViewById<View>(ViewIds.bannerOpen).setOnClickListener {
            openBannerAction(imageUrl, title, desc, btnText, url, btnText2, url2)
        }

        val closeButton = findViewById<View>(ViewIds.bannerClose)
        closeButton.setOnClickListener {
            bannerDismissed = true
            findViewById<View>(ViewIds.banner).visibility = View.GONE
        }

        callbackMessage.put("result", "ok")
        callbackMessage.put("state", "open")
        val message = callbackMessage.toString()
        sendCallbackToWeb("returnMessage", message)
    }

    /**
     * The reply is sent from the update task's listeners. On success it carries the version name
     * and updateYN, which is Y only for an availability value of 2; on failure it carries
     * result=error and the message. Without an update manager nothing is sent.
     */
    fun requestAppUpdateInfo(callbackMessage: JSONObject) {
        try {
            val appUpdateInfoTask = mAppUpdateManager?.appUpdateInfo
            if (appUpdateInfoTask == null) {
                // No update manager, nothing to report
                return
            }

            // Checks that the platform will allow the specified type of update.
            appUpdateInfoTask.addOnSuccessListener { result: AppUpdateInfo ->
                try {
                    // Errors in this block are only printed, so in that case the page gets no
                    // reply.
                    val pi = mActivity!!.packageManager.getPackageInfo(mActivity!!.applicationContext.packageName, 0)
                    val versionName: String? = pi.versionName

                    callbackMessage.put("version", versionName)
                    callbackMessage.put("updateYN", if (result.updateAvailability() == 2) "Y" else "N")
                    callbackMessage.put("result", "ok")
                    val message = callbackMessage.toString()

                    sendCallbackToWeb("returnMessage", message)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }?.addOnFailureListener { exception: Exception ->
                exception.printStackTrace()
                callbackMessage.put("result", "error")
                callbackMessage.put("message", exception.message)
                val message = callbackMessage.toString()
                sendCallbackToWeb("returnMessage", message)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callbackMessage.put("result", "error")
            callbackMessage.put("message", e.message)
            val message = callbackMessage.toString()
            sendCallbackToWeb("returnMessage", message)
        }
    }

    ////////////////////////// 공용 함수 ///////////////////////////////////
    fun doNothing() {

    }

    @Throws(JSONException::class)
    fun openUrlAndReply(url: String, callbackMessage: JSONObject) {
        openInBrowser(url)

        callbackMessage.put("result", "ok")
        val message = callbackMessage.toString()
        sendCallbackToWeb("returnMessage", message)
    }

    private fun openInBrowser(url: String?) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = url?.toUri()
        startActivity(intent)
    }

    /**
     * Back and outside touches do not dismiss the dialog; only the confirm button closes it.
     */
    fun showAlert(message: String?) {
        val alert = AlertDialog
            .Builder(
                this@MainActivity,
                android.R.style.Theme_DeviceDefault_Light_Dialog,
            )

        alert.setMessage(message)
            .setPositiveButton(
                resources.getString(Strings.dialogConfirm),
            ) { dialog, id ->
                // Nothing to do, the dialog just closes
            }
            .setCancelable(false)

        alert.show()
    }
    ////////////////////////// 웹뷰 콜백 ///////////////////////////////////
    companion object {
        /**
         * Static reference to the content frame, set in onCreate; every new activity instance
         * overwrites it.
         */
        private var mContentLayout: FrameLayout? = null

        /**
         * Runs when MainActivity is first loaded, so the native library is in place before
         * checkDebugToolJNI is called.
         */
        init {
            System.loadLibrary("native-lib")
        }

        /**
         * Backslashes are doubled before quotes are escaped, so the escapes added for quotes are
         * not doubled again. Example: message {"a":"it's"} with callback returnMessage becomes
         * returnMessage('{"a":"it\'s"}'). The activity and its WebView must be non-null.
         */
        private fun sendJavascriptCallback(callback: String?, message: String?, mActivity: MainActivity?) {
            // Escape the payload so it stays inside the single-quoted JavaScript string
            val escapedMessage = message?.replace("\\", "\\\\")?.replace("'", "\\'")
            val script = callback + "('" + escapedMessage + "')"
            Logger.debug("MainActivity", "tab - [JAVASCRIPT OUT] : " + message)
            mActivity!!.mWebview!!.evaluateJavascript(script, null)
        }
    }


    /**
     * Every navigation request is answered true and then loaded by the WebView itself through
     * loadUrl, so applyBridgeFor can run first for the target URL.
     */
    private inner class ParentWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            if (handleUrl(url)) {
                return true
            }
            applyBridgeFor(view, url)
            view.loadUrl(url)
            return true
        }

        /**
         * String-based variant that WebView calls before API 24; it follows the same path as the
         * request-based one.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (handleUrl(url)) {
                return true
            }
            applyBridgeFor(view, url)
            view.loadUrl(url)
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // On the home page, or its //main form, history is cleared so back cannot go past it,
            // and the device and installer checks run on every such load.
            if (url == "https://parent.smart-zentevik.com/" ||
                url == "https://parent.smart-zentevik.com//main") {
                mWebview?.clearHistory()
                enforceInstallerCheck()
            }
            // Apply the cookies in memory to disk
            CookieManager.getInstance().flush()
        }

        private fun handleUrl(url: String): Boolean {
            Logger.debug("WebviewURL", "tab - Webview URL : $url")
            // Any navigation away from the home page hides the banner.
            if (url != "https://parent.smart-zentevik.com/" && url != "https://parent.smart-zentevik.com//main") {
                val bannerView : View = findViewById(ViewIds.banner)
                if (bannerView.visibility == View.VISIBLE) {
                    findViewById<View>(ViewIds.banner).visibility = View.GONE
                }
            }
            // tel: links go to a dialer through ACTION_VIEW and are never loaded in the WebView,
            // even when no app can take them.
            if (url.startsWith("tel:")) {
                val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Logger.warn("MainActivity", "tab - no app for $url : $e")
                }
                return true
            }
            // URLs that contain the open-browser marker anywhere go to an external app instead of
            // the WebView.
            if (url.contains("ZentevikOpenBrowser")) {
                openInBrowser(url)
                return true
            }
            return false
        }
    }


}
