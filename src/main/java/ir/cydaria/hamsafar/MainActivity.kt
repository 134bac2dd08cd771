/*
 * Hosts a WebView client and manages its loading overlay, failure recovery, permissions and
 * background services. Each WebViewClient navigation bumps navigationId, shows the overlay and
 * arms timers. showCommittedPage hides the overlay only after a script confirms that the expected
 * document has rendered, and then syncs the notification and location services. Errors, timeouts
 * and network loss all go through showError, which sets pageFailed. Recovery reloads lastSafeUrl
 * through loadPage, a delayed retry chosen by PageLoadPolicy, a reconnect or onResume, while
 * runtime permission requests from the page and the activity are queued so that only one system
 * dialog is open at a time.
 */
package ir.cydaria.hamsafar

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.util.Log
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle

import ir.cydaria.hamsafar.databinding.ActivityMainBinding

import java.util.ArrayDeque

import org.json.JSONObject

/**
 * Launch and new intents may carry a URL in the notification extra or in the intent data; the
 * extra takes precedence over the data URI.
 */
class MainActivity : AppCompatActivity() {
    /**
     * One queued permission request. complete runs once the request resolves, whether or not
     * anything was granted, so each callback re-checks granted() itself.
     */
    private data class PermissionJob(
        val permissions: Array<String>,
        val complete: () -> Unit
    )

    private lateinit var binding: ActivityMainBinding
    /**
     * Main-looper handler for every delayed task (slowHint, loadTimeout, pendingRetry) and for
     * network callbacks, so cancelLoadTasks and onDestroy can remove them all from one place.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The WebView's pending file-chooser callback. It is answered with the picker result, or with
     * null when it is replaced, when the launch fails or when the activity is destroyed.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var loadTimeout: Runnable? = null
    private var pendingRetry: Runnable? = null
    /**
     * Set only after registration succeeds, so onDestroy unregisters only a callback that was
     * actually registered.
     */
    private var callbackRegistered = false
    /**
     * Last known internet state; onAvailable compares the fresh state against it to detect an
     * offline-to-online transition.
     */
    private var hadNetwork = false
    /**
     * Whether a failed page reloads by itself on reconnect or resume. It is true after loadPage
     * and for transient GET failures, and false after HTTP or certificate errors and after a
     * successful commit.
     */
    private var recoverWhenConnected = false
    /**
     * True while the error overlay or a scheduled retry is active; it suppresses the slow hint,
     * the timeout and the commit of a page.
     */
    private var pageFailed = false
    /**
     * Marks a non-transient failure of the current navigation, so showCommittedPage keeps the
     * overlay even when the failed response renders content.
     */
    internal var hardFailure = false
    /**
     * True while the location disclosure dialog is showing, so later consent requests wait on the
     * same dialog instead of opening another.
     */
    private var locationDisclosureActive = false
    /**
     * Target for retries and recovery. loadPage stores only trusted URLs here and falls back to
     * the login URL otherwise.
     */
    private var lastSafeUrl = "https://app.example/Account/Login"
    /**
     * Trip whose location service start was deferred because the activity was not started or the
     * start threw; onResume retries it, and 0 means none.
     */
    private var pendingTripId = 0
    /**
     * The job whose system dialog is open; while it is non-null, runNextPermission starts nothing
     * else.
     */
    private var activePermission: PermissionJob? = null
    /**
     * Incremented on every onPageStarted. Delayed callbacks capture it and do nothing if it has
     * changed by the time they run.
     */
    private var navigationId = 0L
    /**
     * Equals navigationId once the current navigation is confirmed rendered. For example, after
     * the third start both are 3, so later main-frame errors for a different document are ignored.
     */
    private var committedNavigationId = -1L
    /**
     * Tracks retry attempts for the current load; it is reset on loadPage and on a successful
     * commit.
     */
    private val loadPolicy = PageLoadPolicy()
    /**
     * Lazy because the system service needs an attached context, which a field initializer does
     * not yet have.
     */
    private val connectivity by lazy { getSystemService(ConnectivityManager::class.java) }
    /**
     * Connectivity callbacks arrive off the main thread, so each body is posted to handler before
     * it touches state or views.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            handler.post {
                val wasDisconnected = !hadNetwork
                hadNetwork = hasInternetConnection()
                // Reloads only on an offline-to-online transition for a failed page that allows
                // recovery, and only while started; otherwise onResume performs the recovery.
                if (wasDisconnected && hadNetwork && pageFailed && recoverWhenConnected) {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) loadPage(lastSafeUrl)
                }
            }
        }

        override fun onLost(network: Network) {
            handler.post {
                hadNetwork = hasInternetConnection()
                // Reports the loss only while the overlay is up, so a page that has already loaded
                // stays usable offline. Recovery then restarts from the login URL.
                if (!hadNetwork && binding.loadingOverlay.isVisible) {
                    lastSafeUrl = "https://app.example/Account/Login"
                    recoverWhenConnected = true
                    showError(
                        "اینترنت در دسترس نیست",
                        "پس از وصل‌شدن اینترنت، دریافت صفحه دوباره انجام می‌شود."
                    )
                }
            }
        }
    }
    /**
     * Page media-permission requests still waiting on the permission queue. Removing one, on
     * cancel or destroy, makes its queued completion skip it.
     */
    private val webRequests = mutableSetOf<PermissionRequest>()

    /**
     * FIFO of permission jobs that are served one at a time by runNextPermission.
     */
    private val permissionJobs = ArrayDeque<PermissionJob>()
    /**
     * Fires 8 s after showLoading and only rewrites the description if the page is still loading
     * and has not failed.
     */
    private val slowHint = Runnable {
        if (binding.loadingOverlay.isVisible && !pageFailed) {
            binding.loadingDescription.text = "اتصال شما کند است؛ صفحه هنوز در حال دریافت است."
        }
    }

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity starts. parseResult yields null for a cancelled pick, which tells the
     * page that nothing was chosen.
     */
    private val filePickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
        filePathCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Walks back through the WebView history first and leaves the activity only when
                // there is none.
                if (binding.mainWebView.canGoBack()) binding.mainWebView.goBack()
                else {
                    // Disabling this callback before re-dispatching lets the dispatcher fall
                    // through to the default back behaviour instead of calling back into this
                    // handler. It is enabled again afterwards, as the activity may only be moved
                    // to the background.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
        // Goes through loadPage, so the retry counter and the recovery flags start fresh.
        binding.retryButton.setOnClickListener { loadPage(lastSafeUrl) }
        setupWebView()
        // Seeded before registration because onAvailable can fire right away for the current
        // network; comparing against this value stops that first call from counting as a
        // reconnect.
        hadNetwork = hasInternetConnection()
        // If registration fails, automatic reconnect recovery is lost, and recovery relies on the
        // retry button and onResume.
        try {
            connectivity.registerDefaultNetworkCallback(networkCallback)
            callbackRegistered = true
        } catch (_: RuntimeException) {
        }
        val notificationUrl = intent.getStringExtra("hamsafar_notification_url") ?: intent.data?.toString()
        // A notification URL is resolved through AppUrls.destination before loading.
        if (notificationUrl != null) loadPage(AppUrls.destination(notificationUrl))
        else {
            // restoreState brings back the history, but its current URL is reloaded through
            // loadPage only when trusted, which also arms the overlay and timers; otherwise the
            // login URL is loaded.
            val restored = if (savedInstanceState != null) binding.mainWebView.restoreState(savedInstanceState) else null
            loadPage(
                restored?.currentItem?.url?.takeIf(AppUrls::isTrusted) ?: "https://app.example/Account/Login"
            )
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() = with(binding.mainWebView) {
        // Lets the web page open the system phone contact picker.
        addJavascriptInterface(object {
            @JavascriptInterface
            fun pickContact() {
                runOnUiThread {
                    try {
                        contactPickerLauncher.launch(
                            Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                        )
                    } catch (_: Exception) {
                        // If no picker can be launched, the page receives the cancelled result
                        // instead of waiting.
                        sendPickedContactToWeb(null)
                    }
                }
            }
        }, "HamsafarContacts")
        WebView.setWebContentsDebuggingEnabled(false)
        setBackgroundColor(Color.rgb(11, 19, 35))
        settings.apply {
            // Appends a token to the default user agent rather than replacing it.
            userAgentString = "$userAgentString HamsafarApp"
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Blocks file URLs but keeps content URIs readable, and never loads HTTP resources
            // into HTTPS pages.
            setAllowFileAccess(false)
            setAllowContentAccess(true)
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setGeolocationEnabled(true)
        }
        CookieManager.getInstance().setAcceptCookie(true)
        webViewClient = object : WebViewClient() {
            // Trusted URLs load inside the WebView (false). Everything else is handed to other
            // apps and returns true, so the WebView never loads it.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val raw = request?.url?.toString() ?: return false
                if (AppUrls.isTrusted(raw)) return false
                val uri = Uri.parse(raw)
                // Links with this scheme or host are first offered to one specific navigation
                // package; if that app is missing, the exception falls through to a generic
                // ACTION_VIEW.
                if (uri.scheme.equals("neshan", true) ||
                    uri.host.equals("nshn.ir", true) ||
                    uri.host.equals("www.nshn.ir", true)
                ) try {
                    startActivity(
                        Intent(Intent.ACTION_VIEW, uri)
                            .setPackage("org.rajman.neshan.traffic.tehran.navigator")
                    )
                    return true
                } catch (_: Exception) { }
                // When no app can handle the link, a short toast is shown instead.
                try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Exception) {
                    Toast.makeText(this@MainActivity, "باز کردن این پیوند ممکن نیست.", Toast.LENGTH_SHORT).show()
                }
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // A new navigation invalidates the pending visual-state checks and timeout from
                // the previous one, and clears the failure flags.
                navigationId++
                cancelLoadTasks()
                pageFailed = false
                hardFailure = false
                if (AppUrls.isTrusted(url)) {
                    lastSafeUrl = url!!
                    // Keep-screen-on follows whether the new trusted URL is a live trip page;
                    // leaving one also stops the location service and drops any deferred trip.
                    if (liveTripId(url) == null) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        pendingTripId = 0
                        stopLocationService()
                    } else window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                showLoading()
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                // Both commit-visible and finished call showCommittedPage; the
                // committedNavigationId check turns whichever comes second into a no-op.
                view?.showCommittedPage(url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                view?.showCommittedPage(url)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Subresource failures never affect the overlay.
                if (request?.isForMainFrame != true) return
                val failedUrl = request.url.toString()
                // Once the current navigation has committed, errors for other documents are ignored.
                if (committedNavigationId == navigationId && !PageLoadPolicy.sameDocument(failedUrl, lastSafeUrl)) return
                val errorCode = error?.errorCode ?: WebViewClient.ERROR_UNKNOWN
                // A non-transient error blocks the commit even if an error page renders
                // afterwards.
                hardFailure = !PageLoadPolicy.isTransient(errorCode)
                Log.w("HamsafarWeb", "Main document failed: ${PageLoadPolicy.failureLabel(errorCode)} ($errorCode)")
                // The retry target is derived from the failed URL and its method by
                // PageLoadPolicy.
                lastSafeUrl = PageLoadPolicy.safeRecoveryUrl(failedUrl, request.method)
                // Automatic recovery is allowed only for transient failures of GET requests.
                recoverWhenConnected = PageLoadPolicy.isTransient(errorCode) && request.method.equals("GET", true)
                val connected = hasInternetConnection()
                // Retries are scheduled only while online; nextRetry returns a delay, or null when
                // it chooses no further retry.
                val retryDelay = if (connected) {
                    loadPolicy.nextRetry(failedUrl, request.method, errorCode)
                } else null
                if (retryDelay != null) {
                    cancelLoadTasks()
                    pageFailed = true
                    binding.loadingOverlay.isVisible = true
                    binding.loadingTitle.text = "در حال برقراری اتصال"
                    binding.loadingDescription.text =
                        "ارتباط لحظه‌ای قطع شد؛ دوباره برای دریافت صفحه تلاش می‌کنیم."
                    binding.loadingProgress.isVisible = true
                    binding.retryButton.isVisible = false
                    // The retry calls loadUrl directly rather than loadPage, so loadPolicy is not
                    // reset and its attempt count carries across retries. The field is cleared on
                    // run so onResume may recover again.
                    pendingRetry = Runnable {
                        pendingRetry = null
                        if (!isFinishing && !isDestroyed) binding.mainWebView.loadUrl(lastSafeUrl)
                    }.also { this@MainActivity.handler.postDelayed(it, retryDelay) }
                    return
                }
                // Offline: the page waits for onAvailable or onResume instead of offering only a
                // manual retry.
                if (!hasInternetConnection()) {
                    recoverWhenConnected = true
                    showError(
                        "اینترنت در دسترس نیست",
                        "اتصال وای‌فای یا اینترنت همراه را بررسی کنید. پس از اتصال، دوباره تلاش می‌کنیم."
                    )
                    return
                }
                // Picks a user-facing message for the commonest codes, and the failure label is
                // appended as a tracking code.
                val label = when (errorCode) {
                    WebViewClient.ERROR_HOST_LOOKUP -> "آدرس سرور پیدا نشد. اتصال اینترنت یا تنظیمات DNS شبکه را بررسی و دوباره تلاش کنید."
                    WebViewClient.ERROR_TIMEOUT -> "پاسخ سرور دیر رسید. کمی بعد دوباره تلاش کنید."
                    WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> "ارتباط امن با سرور برقرار نشد. تاریخ گوشی را بررسی کنید؛ اگر ادامه داشت با پشتیبانی تماس بگیرید."
                    else -> "ارتباط با سرور همسفر برقرار نشد. دوباره تلاش کنید؛ در صورت تکرار با پشتیبانی تماس بگیرید."
                }
                showError(
                    "ورود به همسفر کامل نشد",
                    "$label\nکد پیگیری: ${PageLoadPolicy.failureLabel(errorCode)}"
                )
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                // Any HTTP error status that the WebView reports for the main frame is treated as
                // final: there is no automatic recovery, and the overlay stays over the server's
                // error page.
                if (request?.isForMainFrame == true) {
                    lastSafeUrl = PageLoadPolicy.safeRecoveryUrl(request.url.toString(), request.method)
                    recoverWhenConnected = false
                    hardFailure = true
                    Log.w("HamsafarWeb", "Main document HTTP status: ${errorResponse?.statusCode}")
                    showError("سرور موقتاً پاسخ مناسبی نداد",
                        "لطفاً کمی بعد دوباره تلاش کنید.\nکد پیگیری: HTTP ${errorResponse?.statusCode}")
                }
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Every certificate error is cancelled, so the WebView never proceeds past one.
                handler?.cancel()
                Log.w("HamsafarWeb", "TLS certificate validation rejected")
                // Only report the failure when it concerns the current document.
                if (error == null || PageLoadPolicy.sameDocument(error.url, lastSafeUrl)) {
                    recoverWhenConnected = false
                    hardFailure = true
                    showError("اتصال امن برقرار نشد",
                        "تاریخ گوشی را بررسی کنید. اگر خطا ادامه داشت با پشتیبانی همسفر تماس بگیرید.\nکد پیگیری: CERTIFICATE")
                }
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Progress drives the overlay bar.
                binding.loadingProgress.progress = newProgress
            }

            // Requests from untrusted origins are denied. Only audio capture maps to an Android
            // permission, so other resources are never granted. For example, a request for video
            // plus audio asks for RECORD_AUDIO and, if it is granted, grants audio alone; a
            // video-only request queues an empty job that completes at once and is denied.
            override fun onPermissionRequest(request: PermissionRequest?) = runOnUiThread {
                if (request == null) return@runOnUiThread
                if (!AppUrls.isTrusted(request.origin.toString())) {
                    request.deny()
                    return@runOnUiThread
                }
                webRequests.add(request)
                val wanted = request.resources
                val androidPermissions = buildList {
                    wanted.forEach { if (it == PermissionRequest.RESOURCE_AUDIO_CAPTURE) add(Manifest.permission.RECORD_AUDIO) }
                }.toTypedArray()
                permissions(androidPermissions) {
                    // false means the request was cancelled or the activity destroyed while it
                    // waited in the queue.
                    if (!webRequests.remove(request)) return@permissions
                    val allowed = wanted.filter { resource ->
                        resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE && granted(Manifest.permission.RECORD_AUDIO)
                    }.toTypedArray()
                    if (allowed.isEmpty()) request.deny()
                    else request.grant(allowed)
                }
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest?) {
                // Removing the request makes its queued completion skip it.
                request?.let(webRequests::remove)
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                // Untrusted origins are refused without showing anything.
                if (!AppUrls.isTrusted(origin)) {
                    callback?.invoke(origin, false, false)
                    return
                }
                // The disclosure dialog comes first and runtime permissions second. The answer is
                // passed with retain false, so the WebView asks again on later prompts.
                requestLocationConsent { accepted ->
                    if (!accepted) {
                        callback?.invoke(origin, false, false)
                        return@requestLocationConsent
                    }
                    permissions(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    ) {
                        callback?.invoke(origin, hasLocation(), false)
                    }
                }
            }

            override fun onShowFileChooser(webView: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?): Boolean {
                // Only one chooser is tracked, so a previous unanswered callback is answered with
                // null before being replaced.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback
                return try {
                    // Falls back to opening any type of document when the WebView supplies no
                    // parameters.
                    filePickerLauncher.launch(params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                        type = "*/*"; addCategory(Intent.CATEGORY_OPENABLE)
                    })
                    true
                } catch (_: Exception) {
                    callback?.onReceiveValue(null)
                    filePathCallback = null
                    false
                }
            }
        }
        // Downloads from trusted URLs go to an external viewer; any other URL, or a launch
        // failure, is silently ignored.
        setDownloadListener { url, _, _, _, _ ->
            if (AppUrls.isTrusted(url)) try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) { }
        }
    }

    /**
     * True only when the active network has the INTERNET capability; if the query throws, a
     * connection is assumed.
     */
    private fun hasInternetConnection(): Boolean = try {
        connectivity.activeNetwork
            ?.takeIf { connectivity.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true } != null
    } catch (_: RuntimeException) {
        // Assume a connection when the system cannot be queried.
        true
    }

    /**
     * Stops the slow hint, any scheduled retry and the load timeout, and forgets the retry and
     * timeout references.
     */
    private fun cancelLoadTasks() {
        handler.removeCallbacks(slowHint)
        pendingRetry?.let(handler::removeCallbacks)
        pendingRetry = null
        loadTimeout?.let(handler::removeCallbacks)
        loadTimeout = null
    }

    /**
     * Entry point for every fresh load. Recovery is enabled first, so a failure, including
     * starting offline, can reload on reconnect or resume.
     */
    private fun loadPage(url: String) {
        cancelLoadTasks()
        loadPolicy.reset()
        recoverWhenConnected = true
        lastSafeUrl = if (AppUrls.isTrusted(url)) url else "https://app.example/Account/Login"
        pageFailed = false
        hardFailure = false
        showLoading()
        // Offline: loadUrl is skipped and the error overlay waits for onAvailable or onResume to
        // call loadPage again.
        if (!hasInternetConnection()) {
            showError("اینترنت در دسترس نیست",
                "پس از وصل‌شدن اینترنت، دریافت صفحه دوباره انجام می‌شود.")
            return
        }
        binding.mainWebView.loadUrl(lastSafeUrl)
    }

    /**
     * Shows the loading overlay and re-arms both timers: the slow hint at 8 s and the timeout at
     * 35 s. loadPage arms them before onPageStarted increments navigationId; onPageStarted then
     * cancels them and arms them again under the new id.
     */
    private fun showLoading() {
        handler.removeCallbacks(slowHint)
        loadTimeout?.let(handler::removeCallbacks)
        binding.loadingOverlay.isVisible = true
        binding.loadingTitle.text = "در حال ورود به همسفر"
        binding.loadingDescription.text = "چند لحظه صبر کنید؛ صفحهٔ ورود در حال آماده‌شدن است."
        binding.loadingProgress.isVisible = true
        binding.retryButton.isVisible = false
        handler.postDelayed(slowHint, 8_000)
        // The captured id makes a timeout from an earlier navigation do nothing.
        val currentNavigation = navigationId
        loadTimeout = Runnable {
            if (currentNavigation == navigationId && binding.loadingOverlay.isVisible && !pageFailed) {
                // A timeout restarts recovery from the login URL.
                lastSafeUrl = "https://app.example/Account/Login"
                recoverWhenConnected = true
                showError(
                    "دریافت صفحه طول کشیده است",
                    "می‌توانید دوباره تلاش کنید. اگر این حالت ادامه داشت، با پشتیبانی تماس بگیرید.\nکد پیگیری: TIMEOUT"
                )
            }
        }.also { handler.postDelayed(it, 35_000) }
    }

    /**
     * Confirms a navigation in two stages. A visual-state callback waits until the content is
     * drawn, then a script reads location.href and whether the body has any child elements. Every
     * condition is checked again inside the script callback, since a new navigation or a failure
     * can occur between the stages.
     */
    private fun WebView.showCommittedPage(url: String?) {
        if (pageFailed || hardFailure || !AppUrls.isTrusted(url) || committedNavigationId == navigationId) return
        val token = navigationId
        postVisualStateCallback(token, object : WebView.VisualStateCallback() {
            override fun onComplete(requestId: Long) {
                if (token != navigationId || isDestroyed) return
                evaluateJavascript(
                    "(function(){return {url:location.href,ready:!!(document.body&&document.body.childElementCount)}})()"
                ) { rawState ->
                    if (pageFailed || hardFailure || committedNavigationId == token || token != navigationId ||
                        isDestroyed
                    ) return@evaluateJavascript
                    val state = try {
                        // evaluateJavascript delivers the returned object as JSON; anything
                        // unparsable leaves the overlay up for the timeout to handle.
                        JSONObject(rawState.orEmpty())
                    } catch (_: Exception) {
                        return@evaluateJavascript
                    }
                    val committedUrl = state.optString("url")
                    // Hide the loader only once the expected document has rendered content.
                    if (state.optBoolean("ready") && PageLoadPolicy.sameDocument(committedUrl, url)) {
                        committedNavigationId = token
                        lastSafeUrl = committedUrl
                        pageFailed = false
                        recoverWhenConnected = false
                        loadPolicy.reset()
                        cancelLoadTasks()
                        binding.loadingOverlay.isVisible = false
                        // Persists the cookies before syncNotifications reads the login cookie.
                        CookieManager.getInstance().flush()
                        syncNotifications()
                        // A live trip page keeps the screen on and requests the location service;
                        // any other page clears the flag and stops it.
                        liveTripId(committedUrl)?.let { tripId ->
                            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                            requestLocationService(tripId)
                        } ?: run {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                            pendingTripId = 0
                            stopLocationService()
                        }
                    }
                }
            }
        })
    }

    /**
     * Returns the trip id for a trusted path of exactly three segments, Trip/Live/<positive int>,
     * with the first two compared case-insensitively. /trip/live/42 gives 42, while /Trip/Live/0
     * and /Trip/Live/42/map give null.
     */
    private fun liveTripId(url: String?) = url
        ?.takeIf(AppUrls::isTrusted)
        ?.let(Uri::parse)
        ?.pathSegments
        ?.takeIf { it.size == 3 && it[0].equals("Trip", true) && it[1].equals("Live", true) }
        ?.get(2)
        ?.toIntOrNull()
        ?.takeIf { it > 0 }

    internal fun stopLocationService() {
        stopService(Intent(this, HamsafarLocationService::class.java))
    }

    /**
     * Shows the error overlay with a retry button. pageFailed is set before the pending tasks are
     * cancelled, so no pending retry or timeout replaces the error.
     */
    private fun showError(title: String, text: String) {
        pageFailed = true
        cancelLoadTasks()
        binding.loadingOverlay.isVisible = true
        binding.loadingTitle.text = title
        binding.loadingDescription.text = text
        binding.loadingProgress.isVisible = false
        binding.retryButton.isVisible = true
    }

    internal fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    internal fun hasLocation() = granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
        granted(Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Queues a job and tries to run it. complete runs whether or not anything was granted.
     */
    internal fun permissions(values: Array<String>, complete: () -> Unit) {
        permissionJobs.add(PermissionJob(values, complete))
        runNextPermission()
    }

    private fun runNextPermission() {
        // Only one system dialog may be active; later jobs wait until onRequestPermissionsResult
        // finishes the active one.
        if (activePermission != null || permissionJobs.isEmpty()) return
        val next = permissionJobs.removeFirst()
        val missing = next.permissions.filterNot(::granted)
        // Jobs whose permissions are all held complete synchronously, and the queue moves straight
        // on to the next job.
        if (missing.isEmpty()) {
            next.complete()
            runNextPermission()
        } else {
            activePermission = next
            // Request code 1001 ties the result back to activePermission.
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1001)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The active job is cleared before its completion runs, so the completion can queue
        // further jobs. runNextPermission then serves the queue.
        if (requestCode == 1001) {
            val job = activePermission
            activePermission = null
            job?.complete?.invoke()
            runNextPermission()
        }
    }

    private val contactPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = if (result.resultCode == Activity.RESULT_OK) result.data?.data else null
        sendPickedContactToWeb(uri)
    }

    private fun sendPickedContactToWeb(uri: Uri?) {
        // Nothing is sent before the view exists or while the last URL is not trusted.
        if (!::binding.isInitialized || !AppUrls.isTrusted(lastSafeUrl)) return
        var name = ""
        var phone: String? = null
        if (uri != null) {
            try {
                // Only the first row's display name and number are read; read errors are logged
                // and treated as cancellation.
                contentResolver.query(uri, arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(0).orEmpty()
                        phone = cursor.getString(1)
                    }
                }
            } catch (error: Exception) { Log.w("HamsafarContacts", "Could not read the selected phone contact", error) }
        }
        // A missing or blank number yields {"cancelled":true}. Otherwise JSONObject escapes the
        // values, for example {"name":"A","phone":"123"}, which is embedded as the event detail.
        val result = if (phone.isNullOrBlank()) "{\"cancelled\":true}"
        else JSONObject().put("name", name).put("phone", phone).toString()
        binding.mainWebView.evaluateJavascript("window.dispatchEvent(new CustomEvent('hamsafar-contact-result',{detail:$result}));", null)
    }

    /**
     * Callers waiting for the single disclosure dialog; each one receives the same answer.
     */
    private val locationConsentCallbacks = mutableListOf<(Boolean) -> Unit>()

    /**
     * Acceptance is stored and answers later calls immediately. A decline or a dismissal is not
     * stored, so the dialog appears again next time.
     */
    private fun requestLocationConsent(complete: (Boolean) -> Unit) {
        val preferences = getSharedPreferences("HamsafarPermissions", MODE_PRIVATE)
        if (preferences.getBoolean("locationDisclosureAccepted", false)) {
            complete(true)
            return
        }
        locationConsentCallbacks.add(complete)
        if (locationDisclosureActive) return
        locationDisclosureActive = true
        AlertDialog.Builder(this).setTitle("اشتراک‌گذاری موقعیت سفر")
            .setMessage("با فعال‌کردن موقعیت در نقشهٔ زنده، موقعیت دقیق، سرعت و جهت حرکت شما به سرور همسفر فرستاده و برای اعضای مجاز همان سفر نمایش داده می‌شود. هنگام رفتن برنامه به پس‌زمینه نیز اشتراک موقعیت با اعلان فعال ادامه دارد. برای توقف می‌توانید از سفر خارج شوید، مجوز موقعیت را لغو کنید یا برنامه را کامل ببندید. موقعیت برای تبلیغات استفاده نمی‌شود.")
            .setPositiveButton("موافقم؛ ادامه") { _, _ ->
                finishLocationConsent(preferences, true)
            }
            .setNegativeButton("فعلاً نه") { _, _ ->
                finishLocationConsent(preferences, false)
            }
            .setOnCancelListener {
                finishLocationConsent(preferences, false)
            }
            .show()
    }

    private fun finishLocationConsent(preferences: SharedPreferences, accepted: Boolean) {
        locationDisclosureActive = false
        if (accepted) preferences.edit().putBoolean("locationDisclosureAccepted", true).apply()
        // The list is copied before it is cleared, so callbacks that request consent again join a
        // fresh list instead of the one being iterated.
        locationConsentCallbacks.toList().also { locationConsentCallbacks.clear() }.forEach { it(accepted) }
    }

    /**
     * Starts the trip's location service only after consent and location permission.
     */
    internal fun requestLocationService(tripId: Int) {
        requestLocationConsent { accepted ->
            if (accepted) startConsentedLocationService(tripId)
        }
    }

    private fun startConsentedLocationService(tripId: Int) {
        permissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Re-checks the state after the dialogs: the page must still show the same live trip
            // and location must be granted.
            if (liveTripId(lastSafeUrl) != tripId || !hasLocation()) return@permissions
            // Outside STARTED, and when the start throws, the trip is parked in pendingTripId for
            // onResume.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                pendingTripId = tripId
                return@permissions
            }
            val intent = Intent(this, HamsafarLocationService::class.java).putExtra("TRIP_ID", tripId)
            try {
                ContextCompat.startForegroundService(this, intent)
            } catch (_: Exception) {
                pendingTripId = tripId
            }
        }
    }

    /**
     * Starts the notification service with the session cookies when the login cookie prefix is
     * present; otherwise it stops both services. It does nothing unless the activity is started.
     */
    internal fun syncNotifications() {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        val cookies = CookieManager.getInstance().getCookie("https://app.example/").orEmpty()
        val loggedIn = cookies.split(';').any { cookie ->
            cookie.trim().substringBefore('=').startsWith("Hamsafar_Auth_Cookie")
        }
        if (loggedIn) {
            // On API 33+ the notification permission is requested at most once, with the flag
            // saved before asking. The completion re-runs this method, which then starts the
            // service if granted or simply returns if denied.
            if (Build.VERSION.SDK_INT >= 33 && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
                val permissionPreferences = getSharedPreferences("HamsafarPermissions", MODE_PRIVATE)
                if (!permissionPreferences.getBoolean("notificationsAsked", false)) {
                    permissionPreferences.edit().putBoolean("notificationsAsked", true).apply()
                    permissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS)) { syncNotifications() }
                }
                return
            }
            try { ContextCompat.startForegroundService(this,
                Intent(this, HamsafarNotificationService::class.java).putExtra("session_cookie", cookies)) } catch (_: Exception) {}
        } else {
            stopService(Intent(this, HamsafarNotificationService::class.java))
            stopService(Intent(this, HamsafarLocationService::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        if (!::binding.isInitialized) return
        // Recovers a failed page on resume only when recovery is allowed, the device is online and
        // no delayed retry is already pending.
        if (pageFailed && recoverWhenConnected && hasInternetConnection() && pendingRetry == null) {
            loadPage(lastSafeUrl)
        }
        syncNotifications()
        val tripId = pendingTripId
        if (tripId > 0) {
            // Cleared before requesting, so a new deferral can store the trip again.
            pendingTripId = 0
            requestLocationService(tripId)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        (intent.getStringExtra("hamsafar_notification_url") ?: intent.data?.toString())
            ?.takeIf(AppUrls::isTrusted)?.let { loadPage(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // WebView history is written into the bundle before super saves it, and onCreate restores
        // it from there.
        binding.mainWebView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Unregisters the network callback, drops all delayed tasks, answers any open chooser with
        // null and forgets the waiting page requests, so late completions skip them.
        if (callbackRegistered) try { connectivity.unregisterNetworkCallback(networkCallback) } catch (_: RuntimeException) { }
        handler.removeCallbacksAndMessages(null)
        filePathCallback?.onReceiveValue(null)
        webRequests.clear()
        super.onDestroy()
    }
}
