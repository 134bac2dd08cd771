/*
 * Decides whether a failed page load is retried, after what delay, and which URL to show
 * afterwards. Each instance counts retries across nextRetry calls, and only reset clears that
 * count, so it must be reset before a new load can be retried again. The companion helpers sort
 * error codes, compare URLs and choose a fallback URL.
 */
package ir.cydaria.hamsafar

import android.webkit.WebViewClient
import java.net.URI

class PageLoadPolicy {
    private var attempts = 0

    fun reset() {
        attempts = 0
    }

    /**
     * Returns null unless the URL is trusted, the method is GET and the error is transient.
     * Otherwise the first call gives 1000, the second 2500, and later calls give null until reset.
     */
    fun nextRetry(url: String?, method: String?, errorCode: Int): Long? {
        if (!AppUrls.isTrusted(url) || !method.equals("GET", true) || !isTransient(errorCode)) return null
        // Delays in milliseconds before each retry attempt
        val schedule = longArrayOf(1_000, 2_500)
        if (attempts >= schedule.size) return null
        return schedule[attempts++]
    }

    companion object {
        fun isTransient(code: Int): Boolean = code in setOf(
            WebViewClient.ERROR_HOST_LOOKUP,
            WebViewClient.ERROR_CONNECT,
            WebViewClient.ERROR_IO,
            WebViewClient.ERROR_TIMEOUT
        )

        fun sameDocument(first: String?, second: String?): Boolean = try {
            val a = URI(first.orEmpty())
            val b = URI(second.orEmpty())
            AppUrls.isTrusted(first) && AppUrls.isTrusted(second) &&
                a.host.equals(b.host, true) && (a.rawPath.ifEmpty { "/" } == b.rawPath.ifEmpty { "/" }) &&
                a.rawQuery == b.rawQuery
        } catch (_: Exception) {
            false
        }

        /**
         * A non-GET or untrusted request gets the fixed login URL instead of its own.
         */
        fun safeRecoveryUrl(url: String?, method: String?): String =
            if (method.equals("GET", true) && AppUrls.isTrusted(url)) url!! else "https://app.example/Account/Login"

        fun failureLabel(code: Int): String = when (code) {
            WebViewClient.ERROR_HOST_LOOKUP -> "DNS"
            WebViewClient.ERROR_CONNECT -> "CONNECT"
            WebViewClient.ERROR_IO -> "CONNECTION"
            WebViewClient.ERROR_TIMEOUT -> "TIMEOUT"
            WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> "TLS"
            else -> "WEBVIEW"
        }
    }
}
