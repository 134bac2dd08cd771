package ir.cydaria.hamsafar

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.WebView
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

/** Starts MainActivity as the manifest resolves the intent; by default the launcher's. */
fun launch(intent: Intent? = null, connected: Boolean = true): ActivityController<MainActivity> {
    online(connected)
    val packageManager = RuntimeEnvironment.getApplication().packageManager
    val start = intent ?: packageManager.getLaunchIntentForPackage("ir.cydaria.hamsafar")!!
    assertNotNull(packageManager.resolveActivity(start, 0))
    return Robolectric.buildActivity(MainActivity::class.java, start).setup()
}

val MainActivity.web: WebView get() = findViewById(R.id.mainWebView)

fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** The WebView starts and draws url, and the page probe reports document as ready. */
fun MainActivity.commit(url: String, document: String = url) {
    shadowOf(web).webViewClient.onPageStarted(web, url, null)
    shadowOf(web).webViewClient.onPageFinished(web, url)
    shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("{\"url\":\"$document\",\"ready\":true}")
    idle()
}
