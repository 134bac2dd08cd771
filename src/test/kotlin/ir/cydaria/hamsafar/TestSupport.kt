package ir.cydaria.hamsafar

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

const val LOGIN = "https://app.example/Account/Login"

/** Plays the renderer, which Robolectric lacks: every visual-state request completes at once. */
@Implements(WebView::class)
class RendererShadow : ShadowWebView() {
    @Implementation
    protected fun postVisualStateCallback(requestId: Long, callback: WebView.VisualStateCallback) = callback.onComplete(requestId)
}

/** Gives the active network internet access, or takes it away. */
fun online(connected: Boolean) {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (connected) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** Plays the WebView engine's reading of a file chooser's result, which Robolectric lacks. */
@Implements(WebChromeClient.FileChooserParams::class)
class FileChooserShadow {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

/** Starts MainActivity as the manifest resolves the intent; by default the launcher's. */
fun launch(intent: Intent? = null, connected: Boolean = true): ActivityController<MainActivity> {
    online(connected)
    val packageManager = RuntimeEnvironment.getApplication().packageManager
    val start = intent ?: packageManager.getLaunchIntentForPackage("ir.cydaria.hamsafar")!!
    assertNotNull(packageManager.resolveActivity(start, 0))
    return Robolectric.buildActivity(MainActivity::class.java, start).setup()
}

val MainActivity.web: WebView get() = findViewById(R.id.mainWebView)

fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** The WebView starts and draws url, and the page probe reports document as ready. */
fun MainActivity.commit(url: String, document: String = url) {
    shadowOf(web).webViewClient.onPageStarted(web, url, null)
    shadowOf(web).webViewClient.onPageFinished(web, url)
    shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("{\"url\":\"$document\",\"ready\":true}")
    idle()
}

/** The system's answer to the permission dialog that MainActivity opened last. */
fun MainActivity.answerPermissions(granted: Boolean) {
    val asked = shadowOf(this).lastRequestedPermission.requestedPermissions
    if (granted) shadowOf(application).grantPermissions(*asked)
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.size) { result }))
}
