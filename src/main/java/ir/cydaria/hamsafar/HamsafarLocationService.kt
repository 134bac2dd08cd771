/*
 * Shares the device's position with the site while a trip is live. A start with a positive TRIP_ID
 * and a location permission moves the service to the foreground and registers it as its own
 * location listener. Each fix is then turned into a JSON body and posted with the WebView's
 * cookies on one background thread. The service stops itself when there is no trip or permission,
 * or when the app's task is removed. onDestroy unregisters the listener before it shuts the sender
 * down, so no new fix is queued after that.
 */
package ir.cydaria.hamsafar

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager

import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import org.json.JSONObject

class HamsafarLocationService : Service(), LocationListenerCompat {
    /**
     * Replaced on every start and read by each fix. A value of 0 or less means there is no trip,
     * and the service stops.
     */
    private var tripId = 0
    /**
     * A single thread sends the fixes one at a time, in the order they arrived.
     */
    private val sender = Executors.newSingleThreadExecutor()
    /**
     * Lazy, because a Service cannot fetch system services until its context is attached.
     */
    private val locationManager by lazy { getSystemService(LocationManager::class.java) }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra gives 0, which the check below turns into a stop.
        tripId = intent?.getIntExtra("TRIP_ID", 0) ?: 0
        // This also chooses the provider: GPS with fine permission, and network positioning with
        // coarse permission only.
        val fine = granted(Manifest.permission.ACCESS_FINE_LOCATION)
        // Sharing needs a live trip and a location permission; without either the service ends.
        if (tripId <= 0 || !fine && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Id 1 is kept apart from the notification service's id 2 and from its posted ids, which
        // start at 100. The notice is only shown after a start passes the check.
        startForegroundNotice(1, "موقعیت شما برای اعضای سفر فرستاده می‌شود.", ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // A repeated start first drops the earlier registration, so the listener only follows the
        // provider chosen now.
        locationManager.removeUpdates(this)
        // A fix is asked for every 5 s with a minimum distance of 0, so a still device keeps
        // reporting. Fixes are delivered on the main looper.
        locationManager.requestLocationUpdates(
            if (fine) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER, 5_000L, 0f, this, Looper.getMainLooper()
        )
        // If the process is killed, the service is not restarted without a fresh intent that
        // carries a trip.
        return START_NOT_STICKY
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * The URL, cookies and body are built on the main thread when the fix arrives, so a later
     * start's trip only affects later fixes.
     */
    override fun onLocationChanged(location: Location) {
        val url = "https://app.example/Trip/Live/$tripId/Location"
        val cookies = CookieManager.getInstance().getCookie("https://app.example/")
        // The Float fields are widened so the Double overload of put is used. For example,
        // longitude 51.4 and accuracy 8f become the numbers 51.4 and 8.0.
        val body = JSONObject().put("latitude", location.latitude).put("longitude", location.longitude)
            .put("accuracy", location.accuracy.toDouble()).put("speed", location.speed.toDouble())
            .put("bearing", location.bearing.toDouble()).toString()
        // Fixes arrive on the main thread, where no network call may run.
        sender.execute {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                cookies?.let { connection.setRequestProperty("Cookie", it) }
                connection.outputStream.use { it.write(body.toByteArray()) }
                // Reading responseCode sends the request. A status of 300 or above is only logged,
                // and the fix is not sent again.
                if (connection.responseCode >= 300) Log.w("HamsafarLocation", "Trip location refused: ${connection.responseCode}")
                connection.disconnect()
            } catch (error: Exception) {
                // A failure loses only this fix. The next fix is sent as a new request.
                Log.w("HamsafarLocation", "Could not send the trip location", error)
            }
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Closing the app ends location sharing, as the disclosure tells the user.
        stopSelf()
    }

    override fun onDestroy() {
        // The listener is removed before the executor shuts down, because execute on a shut
        // executor throws. shutdown, unlike shutdownNow, still lets queued sends finish.
        locationManager.removeUpdates(this)
        sender.shutdown()
        super.onDestroy()
    }
}
