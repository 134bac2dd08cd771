/*
 * Robolectric tests of what MainActivity's WebView clients do with page events. The tests cover
 * which links open outside the app and downloads. They cover retrying and showing load errors, and
 * waiting for a network when offline. They also cover back navigation and sending a picked contact
 * or chosen file to the page. The last group covers answering microphone and geolocation requests.
 * Each test calls the clients directly with fake requests and errors, then reads the overlay
 * texts, the started activities and the last loaded URL or script.
 */
package ir.cydaria.hamsafar

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.provider.ContactsContract
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PageJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so every test starts with a freshly launched
     * activity.
     */
    private val activity = launch().get()
    private val client = shadowOf(activity.web).webViewClient
    private val chrome = shadowOf(activity.web).webChromeClient

    /**
     * The main flag tells a page load apart from a subresource such as an image, whose errors
     * should leave the overlay alone.
     */
    private fun request(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "failed"
    }


    @Test
    fun linksLeavingTheSiteAndDownloadsOpenOutside() {
        // Returning false lets the WebView load an on-site link itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://app.example/Trip/List")))
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://example.org/help")))
        assertEquals(Uri.parse("https://example.org/help"), shadowOf(activity).nextStartedActivity.data)
        // Links to this map host are expected to open in a navigation app's package, not in the
        // browser.
        client.shouldOverrideUrlLoading(activity.web, request("https://nshn.ir/route"))
        assertEquals("org.rajman.neshan.traffic.tehran.navigator", shadowOf(activity).nextStartedActivity.`package`)
        // A download is handed to the system as an ACTION_VIEW intent.
        shadowOf(activity.web).downloadListener.onDownloadStart("https://app.example/Trip/3/Ticket.pdf", "", "", "application/pdf", 0)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // From now on startActivity fails when no activity resolves, so the next off-site link
        // must show the toast.
        shadowOf(app).checkActivities(true)
        client.shouldOverrideUrlLoading(activity.web, request("https://example.org/help"))
        assertEquals("باز کردن این پیوند ممکن نیست.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun transientErrorsAreRetriedTwiceThenShownAndOtherErrorsAreNotRetried() {
        val page = "https://app.example/Trip/List"
        client.onPageStarted(activity.web, page, null)
        // An error on an image is not for the main frame and must not change the loading title.
        client.onReceivedError(activity.web, request("https://app.example/logo.png", main = false), error(WebViewClient.ERROR_CONNECT))
        assertEquals("در حال ورود به همسفر", activity.text(R.id.loadingTitle))
        // The waits of 1 s and 3 s cover the 1000 ms and 2500 ms backoffs that PageLoadPolicy
        // gives the first two retries.
        for (delay in listOf(1L, 3L)) {
            client.onReceivedError(activity.web, request(page), error(WebViewClient.ERROR_CONNECT))
            assertEquals("در حال برقراری اتصال", activity.text(R.id.loadingTitle))
            idle(delay)
            assertEquals(page, shadowOf(activity.web).lastLoadedUrl)
            // The retried load starts, so the next error counts against the same page.
            client.onPageStarted(activity.web, page, null)
        }
        // The third connect error goes beyond the two retries. Its tracking code is shown instead
        // of another reload.
        client.onReceivedError(activity.web, request(page), error(WebViewClient.ERROR_CONNECT))
        assertTrue(activity.text(R.id.loadingDescription).endsWith("کد پیگیری: CONNECT"))
        // Retry resets the count and shows the loading title again.
        activity.findViewById<View>(R.id.retryButton).performClick()
        assertEquals("در حال ورود به همسفر", activity.text(R.id.loadingTitle))

        val other = "https://app.example/Trip/Details/3"
        client.onPageStarted(activity.web, other, null)
        // HTTP errors such as 503 are shown at once, with no retry.
        client.onReceivedHttpError(activity.web, request(other), WebResourceResponse("text/html", "utf-8", 503, "Busy", emptyMap(), null))
        assertTrue(activity.text(R.id.loadingDescription).endsWith("HTTP 503"))
        var cancelled = false
        // A certificate error has to cancel the handler so the page never loads, and then show the
        // error.
        client.onReceivedSslError(activity.web, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, SslError(SslError.SSL_UNTRUSTED, SslCertificate("app.example", "x", "", ""), other))
        assertTrue(cancelled)
        assertTrue(activity.text(R.id.loadingDescription).endsWith("CERTIFICATE"))
        // After 5 s the last loaded URL is still the one loaded by the retry button, so neither
        // error on the other page caused a reload.
        idle(5)
        assertEquals(page, shadowOf(activity.web).lastLoadedUrl)
    }

    @Test
    fun offlineLaunchWaitsForTheNetworkThenLoads() {
        // An offline launch only shows the no-internet title and loads nothing.
        val offline = launch(connected = false).get()
        assertEquals("اینترنت در دسترس نیست", offline.text(R.id.loadingTitle))
        assertNull(shadowOf(offline.web).lastLoadedUrl)
        online(true)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The load has to follow the network callback's onAvailable, not a poll.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork) }
        // The load is posted to the main looper and runs only when the looper is idled.
        idle()
        assertEquals(LOGIN, shadowOf(offline.web).lastLoadedUrl)
    }

    @Test
    fun backGoesBackInHistoryThenCloses() {
        // While the WebView has history, back goes back in the page and does not close the
        // activity.
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        shadowOf(activity.web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        // A root activity that is only moved to the background keeps handling back on its return.
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(2, shadowOf(activity.web).goBackInvocations)
    }

    /**
     * The provider returns one row for any query. The values fill the projection's columns in
     * order, so the picker is expected to ask for exactly two columns: name, then number.
     */
    class PhoneContacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply { addRow(arrayOf("سارا", "09120000000")) }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun pickedContactOrCancelReachesThePage() {
        // Registered under the contacts authority, so the picked data Uri reaches this provider.
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        val contacts = shadowOf(activity.web).getJavascriptInterface("HamsafarContacts")
        for ((result, expected) in listOf(Activity.RESULT_OK to "{\"name\":\"سارا\",\"phone\":\"09120000000\"}",
            Activity.RESULT_CANCELED to "{\"cancelled\":true}")) {
            // Called by name through reflection, as the page's script calls it.
            contacts.javaClass.getMethod("pickContact").invoke(contacts)
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, picker.data)
            // Both rounds pass the same data Uri, so only the result code decides between the
            // contact JSON and the cancelled JSON.
            shadowOf(activity).receiveResult(picker, result, Intent().setData(Uri.parse("content://com.android.contacts/data/1")))
            // The answer reaches the page as a hamsafar-contact-result event dispatched through
            // evaluateJavascript.
            assertTrue(shadowOf(activity.web).lastEvaluatedJavascript.contains("'hamsafar-contact-result',{detail:$expected}"))
        }
    }

    @Test
    fun chosenFilesReachThePageAndASecondChooserAnswersTheFirst() {
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers.add(it?.toList()) }
        chrome.onShowFileChooser(activity.web, callback, null)
        chrome.onShowFileChooser(activity.web, callback, null)
        // A second chooser opened while the first is pending answers the first with null, so no
        // page callback is left waiting.
        assertEquals(listOf(null), answers)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val file = Uri.parse("content://media/external/file/9")
        // FileChooserShadow reads the result, turning RESULT_OK and a data Uri into a one-item
        // array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(null, listOf(file)), answers)
    }

    @Test
    fun microphoneIsAskedForTrustedPagesOnly() {
        val answers = mutableListOf<String>()
        // Records every grant or deny, so the expected order of answers can be checked at the end.
        fun ask(origin: String) = chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { answers.add("grant " + resources.toList()) }
            override fun deny() { answers.add("deny") }
        })
        // An off-site origin is denied at once, without a system prompt.
        ask("https://evil.example/")
        assertEquals(listOf("deny"), answers)
        ask("https://app.example/")
        // A trusted origin leads to a RECORD_AUDIO permission request.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // When the system permission is refused, the page's request is denied.
        activity.answerPermissions(false)
        ask("https://app.example/")
        activity.answerPermissions(true)
        assertEquals(listOf("deny", "deny", "grant [${PermissionRequest.RESOURCE_AUDIO_CAPTURE}]"), answers)
    }

    @Test
    fun geolocationNeedsTheDisclosureThenThePermission() {
        val answers = mutableListOf<Boolean>()
        // Records true only when the site is allowed and the answer is not retained.
        val callback = GeolocationPermissions.Callback { _, allow, retain -> answers.add(allow && !retain) }
        val preferences = app.getSharedPreferences("HamsafarPermissions", 0)
        chrome.onGeolocationPermissionsShowPrompt("https://app.example/", callback)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf(false), answers)
        assertFalse(preferences.getBoolean("locationDisclosureAccepted", false))
        chrome.onGeolocationPermissionsShowPrompt("https://app.example/", callback)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        activity.answerPermissions(true)
        assertEquals(listOf(false, true), answers)
        assertTrue(preferences.getBoolean("locationDisclosureAccepted", false))
        // Once the disclosure is accepted and the permission granted, a new prompt opens no dialog
        // and is allowed at once.
        val dialogs = ShadowDialog.getShownDialogs().size
        chrome.onGeolocationPermissionsShowPrompt("https://app.example/", callback)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertEquals(listOf(false, true, true), answers)
    }
}
