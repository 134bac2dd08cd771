/*
 * Robolectric tests of how MainActivity starts. They cover the loading overlay, which stays up
 * until the page probe reports the login document as ready. They check the slow-connection hint
 * and the timeout with a retry button. They also check which URL loads from the launcher, a view
 * link, a notification extra, a new intent and a recreated activity.
 */
package ir.cydaria.hamsafar

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherLoadsLoginAndHidesLoaderOnlyWhenThatDocumentIsReady() {
        val activity = launch().get()
        assertTrue(activity.shown(R.id.loadingOverlay))
        assertEquals("در حال ورود به همسفر", activity.text(R.id.loadingTitle))
        assertEquals(LOGIN, shadowOf(activity.web).lastLoadedUrl)
        // The page probe reports a different document than the one committed, so the overlay must
        // stay.
        activity.commit(LOGIN, "https://app.example/Trip/List")
        assertTrue(activity.shown(R.id.loadingOverlay))
        activity.commit(LOGIN)
        assertTrue(!activity.shown(R.id.loadingOverlay))
    }

    @Test
    fun slowLoadShowsHintThenTimeoutWithRetry() {
        val activity = launch().get()
        // After 8 s the hint text replaces the description.
        idle(8)
        assertEquals("اتصال شما کند است؛ صفحه هنوز در حال دریافت است.", activity.text(R.id.loadingDescription))
        // 27 s more, 35 s in all, gives the timeout title and shows the retry button.
        idle(27)
        assertEquals("دریافت صفحه طول کشیده است", activity.text(R.id.loadingTitle))
        assertTrue(activity.shown(R.id.retryButton))
    }

    @Test
    fun outsideLinksNotificationsAndNewIntentsLoadTheirPage() {
        val page = "https://app.example/Trip/Details/3"
        assertEquals(page, shadowOf(launch(Intent(Intent.ACTION_VIEW, Uri.parse(page))).get().web).lastLoadedUrl)
        // This host only ends with the site's host, so the activity falls back to the login page.
        val untrusted = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example.evil/x"))
            .setClassName("ir.cydaria.hamsafar", MainActivity::class.java.name)
        assertEquals(LOGIN, shadowOf(launch(untrusted).get().web).lastLoadedUrl)
        val controller = launch(Intent().setClassName("ir.cydaria.hamsafar", MainActivity::class.java.name)
            .putExtra("hamsafar_notification_url", "/Trip/Live/7"))
        assertEquals("https://app.example/Trip/Live/7", shadowOf(controller.get().web).lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page)))
        assertEquals(page, shadowOf(controller.get().web).lastLoadedUrl)
        val recreated = launch()
        // The history entry has to survive recreation, so the recreated activity reloads that page
        // and not the login page.
        shadowOf(recreated.get().web).pushEntryToHistory(page)
        assertEquals(page, shadowOf(recreated.recreate().get().web).lastLoadedUrl)
    }
}
