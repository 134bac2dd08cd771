/*
 * Plain JUnit tests of the pure rules in AppUrls and PageLoadPolicy. They check which URLs are
 * trusted, where a URL leads, and the retry schedule for transient GET errors. They also check
 * when two URLs are the same document and which page is reloaded after a failure.
 */
package ir.cydaria.hamsafar

import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun onlyHttpsOnTheSiteIsTrusted() {
        // The scheme and the host are compared ignoring case.
        assertTrue(AppUrls.isTrusted("https://APP.example/Trip/Live/7"))
        assertFalse(AppUrls.isTrusted("http://app.example/"))
        // The host must match exactly. A host that only ends with the site's host fails.
        assertFalse(AppUrls.isTrusted("https://app.example.evil/"))
        assertFalse(AppUrls.isTrusted("https://evil.example/?u=https://app.example/"))
        assertFalse(AppUrls.isTrusted(null))
        // The space makes the URI constructor throw, and the catch returns false.
        assertFalse(AppUrls.isTrusted("https://app example/"))
    }

    @Test
    fun destinationKeepsSitePagesAndSendsTheRestToLogin() {
        assertEquals("https://app.example/Trip/List?page=2", AppUrls.destination("https://app.example/Trip/List?page=2"))
        assertEquals("https://app.example/Trip/Live/7", AppUrls.destination("/Trip/Live/7"))
        assertEquals(LOGIN, AppUrls.destination("https://evil.example/Trip/Live/7"))
        // A path without a leading "/" is not taken as on-site, so it gives the login page.
        assertEquals(LOGIN, AppUrls.destination("Trip/Live/7"))
    }

    @Test
    fun transientGetErrorsAreRetriedTwiceUntilReset() {
        val policy = PageLoadPolicy()
        val page = "https://app.example/Trip/List"
        // POST requests, SSL failures and off-site pages are never retried.
        assertNull(policy.nextRetry(page, "POST", WebViewClient.ERROR_CONNECT))
        assertNull(policy.nextRetry(page, "GET", WebViewClient.ERROR_FAILED_SSL_HANDSHAKE))
        assertNull(policy.nextRetry("https://evil.example/", "GET", WebViewClient.ERROR_CONNECT))
        // The method is compared ignoring case. The first retry waits 1000 ms and the second 2500
        // ms.
        assertEquals(1_000L, policy.nextRetry(page, "get", WebViewClient.ERROR_HOST_LOOKUP))
        assertEquals(2_500L, policy.nextRetry(page, "GET", WebViewClient.ERROR_TIMEOUT))
        // A third transient error gives null, meaning the error is shown.
        assertNull(policy.nextRetry(page, "GET", WebViewClient.ERROR_IO))
        // reset starts the count again, so the next error gets the 1000 ms delay.
        policy.reset()
        assertEquals(1_000L, policy.nextRetry(page, "GET", WebViewClient.ERROR_CONNECT))
    }

    @Test
    fun sameDocumentIgnoresFragmentAndEmptyPathButNotQuery() {
        // Fragments and host case are ignored.
        assertTrue(PageLoadPolicy.sameDocument("https://app.example/Trip#map", "https://APP.example/Trip"))
        assertTrue(PageLoadPolicy.sameDocument("https://app.example", "https://app.example/"))
        // A different query means a different document.
        assertFalse(PageLoadPolicy.sameDocument("https://app.example/Trip?id=1", "https://app.example/Trip?id=2"))
        // Off-site URLs never count as the same document, even when they are identical.
        assertFalse(PageLoadPolicy.sameDocument("https://evil.example/Trip", "https://evil.example/Trip"))
        // A URL that cannot be parsed gives false.
        assertFalse(PageLoadPolicy.sameDocument("https://app.example/a b", "https://app.example/a b"))
    }

    @Test
    fun recoveryKeepsTrustedGetPagesOnly() {
        // Only trusted GET pages are reloaded. Any other page falls back to the login page.
        assertEquals("https://app.example/Trip/List", PageLoadPolicy.safeRecoveryUrl("https://app.example/Trip/List", "GET"))
        assertEquals(LOGIN, PageLoadPolicy.safeRecoveryUrl("https://app.example/Trip/Save", "POST"))
        assertEquals(LOGIN, PageLoadPolicy.safeRecoveryUrl("https://evil.example/", "GET"))
    }
}
