/*
 * Robolectric tests of the location and notification services, and of when MainActivity starts and
 * stops them. SiteStub records the trip positions that are posted and serves notifications queued
 * per session cookie. Because both services send from their own threads, the tests poll with a
 * timeout. Robolectric does not run started services, so each test builds the started service from
 * the intent the activity sent.
 */
package ir.cydaria.hamsafar

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.WindowManager
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import ir.cydaria.hamsafar.stubs.SiteStub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Polls every 50 ms for up to 10 s. The final assert fails the test if the condition never
     * came true.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(done())
    }

    @Test
    fun liveTripSharesEachFixWithTheSiteUntilThePageIsLeft() {
        SiteStub.start()
        CookieManager.getInstance().setCookie("https://app.example/", "Hamsafar_Auth_Cookie=trip")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val trip = "https://app.example/Trip/Live/7"
        val activity = launch().get()
        // Opening a live trip page shows the location disclosure. Accepting it and granting the
        // permission starts the location service.
        activity.commit(trip)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        activity.answerPermissions(true)
        // The last started service is taken, because the notification service may have been
        // started first.
        val started = generateSequence { shadowOf(activity).nextStartedService }.last()
        assertEquals(7, started.getIntExtra("TRIP_ID", 0))

        val service = Robolectric.buildService(HamsafarLocationService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // The simulated fix reaches the service's onLocationChanged on the main looper.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 35.7; longitude = 51.4; accuracy = 8f; speed = 12f; bearing = 90f
        })
        idle()
        // The post runs on the service's sender thread, so the test has to wait for it.
        waitFor { SiteStub.tripPositions[7] != null }
        assertEquals(51.4, JSONObject(SiteStub.tripPositions[7]!!).getDouble("longitude"), 0.0)

        // The screen is kept on while the live trip page is shown.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Leaving the live page must stop the location service.
        activity.commit("https://app.example/Trip/List")
        assertEquals(HamsafarLocationService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
    }

    @Test
    fun loggedInSessionGetsItsNotificationsWhichOpenTheirPage() {
        SiteStub.queueNotification("s12", "سفر تازه", "به سفر دعوت شدید", "https://app.example/Trip/Details/3")
        CookieManager.getInstance().setCookie("https://app.example/", "Hamsafar_Auth_Cookie=s12")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val controller = launch()
        val started = shadowOf(controller.get()).nextStartedService
        assertEquals("Hamsafar_Auth_Cookie=s12", started.getStringExtra("session_cookie"))

        val service = Robolectric.buildService(HamsafarNotificationService::class.java, started).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Two notifications are expected: the ongoing foreground notice and the one fetched for
        // the session.
        waitFor { notifications.allNotifications.size == 2 }
        // The notice is ongoing, so the fetched notification is the one without
        // FLAG_ONGOING_EVENT.
        val posted = notifications.allNotifications.single { it.flags and Notification.FLAG_ONGOING_EVENT == 0 }
        // A tap is played by delivering the PendingIntent's saved intent as a new intent. That
        // intent carries the notification's URL.
        controller.newIntent(shadowOf(posted.contentIntent).savedIntent)
        assertEquals("https://app.example/Trip/Details/3", shadowOf(controller.get().web).lastLoadedUrl)
        service.destroy()

        // Without cookies, landing on the login page counts as logged out and must stop both
        // services.
        CookieManager.getInstance().removeAllCookies(null)
        controller.get().commit(LOGIN)
        val stopped = generateSequence { shadowOf(controller.get()).nextStoppedService?.component?.className }.toSet()
        assertEquals(setOf(HamsafarNotificationService::class.java.name, HamsafarLocationService::class.java.name), stopped)
    }

    @Test
    fun locationServiceEndsWithoutATripOrPermission() {
        // Trip 0 stops even with fine permission. Trip 7 stops because no location permission is
        // granted.
        for (trip in listOf(0, 7)) {
            val intent = Intent(app, HamsafarLocationService::class.java).putExtra("TRIP_ID", trip)
            if (trip == 0) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            else shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            val service = Robolectric.buildService(HamsafarLocationService::class.java, intent).create().startCommand(0, 1).get()
            assertTrue(shadowOf(service).isStoppedBySelf)
        }
    }

    @Test
    fun notificationPermissionIsAskedOnceAndNoServiceStartsWithoutIt() {
        CookieManager.getInstance().setCookie("https://app.example/", "Hamsafar_Auth_Cookie=s9")
        val controller = launch()
        // A signed-in launch asks for the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(controller.get()).lastRequestedPermission.requestedPermissions.single())
        controller.get().answerPermissions(false)
        // After a refusal, resuming neither asks again nor starts a service.
        controller.pause().resume()
        assertNull(shadowOf(controller.get()).peekNextStartedActivityForResult())
        assertNull(shadowOf(controller.get()).nextStartedService)
    }

    @Test
    fun refusedSessionPostsNothingAndKeepsRunning() {
        SiteStub.start()
        // A cookie the site rejects gets a 401. This is only logged, so the only notification is
        // the foreground notice and the service keeps running.
        val intent = Intent(app, HamsafarNotificationService::class.java).putExtra("session_cookie", "other=1")
        val service = Robolectric.buildService(HamsafarNotificationService::class.java, intent).create().startCommand(0, 1)
        waitFor { ShadowLog.getLogsForTag("HamsafarNotifications").any { it.msg.endsWith("401") } }
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
    }
}
