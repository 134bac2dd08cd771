package ir.cydaria.hamsafar

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import org.json.JSONArray

class HamsafarNotificationService : Service() {
    /** Read by the fetch thread. A later start replaces it with the newest session cookie. */
    @Volatile
    private var sessionCookie: String? = null
    private var fetcher: ScheduledExecutorService? = null
    private var nextNotificationId = 100

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        sessionCookie = intent?.getStringExtra("session_cookie")
        startForegroundNotice(2, "اعلان‌های تازهٔ همسفر دریافت می‌شود.", ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // The first start fetches at once and then every minute; later starts only swap the cookie.
        if (fetcher == null) fetcher = Executors.newSingleThreadScheduledExecutor().apply {
            scheduleWithFixedDelay(::fetchPending, 0, 60, TimeUnit.SECONDS)
        }
        return START_NOT_STICKY
    }

    private fun fetchPending() {
        try {
            val connection = URL("https://app.example/Notification/Pending").openConnection() as HttpURLConnection
            connection.setRequestProperty("Cookie", sessionCookie.orEmpty())
            // A refused session posts nothing, and the next fetch tries again.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Log.w("HamsafarNotifications", "Pending notifications refused: ${connection.responseCode}")
                return
            }
            val items = JSONArray(connection.inputStream.bufferedReader().use { it.readText() })
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                post(item.optString("title"), item.optString("text"), item.optString("url"))
            }
        } catch (error: Exception) {
            // An exception would cancel the schedule, so a failed fetch is only logged.
            Log.w("HamsafarNotifications", "Could not fetch notifications", error)
        }
    }

    private fun post(title: String, text: String, url: String) {
        val id = nextNotificationId++
        val open = Intent(this, MainActivity::class.java).putExtra("hamsafar_notification_url", url)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Each notification has its own request code, so its PendingIntent keeps its own URL.
        val tap = PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        createChannel("hamsafar_messages", "اعلان‌های همسفر", NotificationManagerCompat.IMPORTANCE_DEFAULT)
        getSystemService(NotificationManager::class.java).notify(
            id, NotificationCompat.Builder(this, "hamsafar_messages").setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title).setContentText(text).setAutoCancel(true).setContentIntent(tap).build()
        )
    }

    override fun onDestroy() {
        fetcher?.shutdownNow()
        super.onDestroy()
    }
}

private fun Service.createChannel(id: String, name: String, importance: Int) =
    NotificationManagerCompat.from(this)
        .createNotificationChannel(NotificationChannelCompat.Builder(id, importance).setName(name).build())

/** Moves a background service to the foreground with its ongoing notification. */
internal fun Service.startForegroundNotice(id: Int, text: String, type: Int) {
    createChannel("hamsafar_background", "فعالیت همسفر در پس‌زمینه", NotificationManagerCompat.IMPORTANCE_LOW)
    val notification = NotificationCompat.Builder(this, "hamsafar_background").setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("همسفر").setContentText(text).setOngoing(true).build()
    ServiceCompat.startForeground(this, id, notification, type)
}
