/*
 * Keeps the process running through a foreground service that shows an ongoing, minimal-importance
 * notification. Callers use the companion's start and stop with any Context. Each onStartCommand
 * recreates the channel, builds the notification and promotes the service under the fixed ID,
 * returning START_STICKY.
 */
package expo.modules.fradomosbg

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * KeepAliveService — foreground service that keeps the process alive behind a
 * minimal ongoing notification.
 */
class KeepAliveService : Service() {

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Channels exist only from API 26; IMPORTANCE_MIN plus no badge keeps the notification
      // unobtrusive.
      val ch = NotificationChannel(CHANNEL, "Fradomos in the background", NotificationManager.IMPORTANCE_MIN)
      ch.setShowBadge(false)
      nm.createNotificationChannel(ch)
    }
    @Suppress("DEPRECATION")
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      Notification.Builder(this, CHANNEL) else Notification.Builder(this)
    val n = builder
      .setContentTitle("Fradomos TV")
      .setContentText("Watching your home for the door and your rules")
      .setSmallIcon(applicationInfo.icon)
      .setOngoing(true)
      .build()
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // From API 34 the foreground type is passed explicitly; if promotion throws, the service
        // stops itself rather than crashing.
        startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
      } else startForeground(ID, n)
    } catch (e: Exception) { stopSelf() }
    // START_STICKY lets the system recreate the service after killing it, possibly with a null
    // intent, which this method ignores.
    return START_STICKY
  }

  companion object {
    private const val ID = 4401
    private const val CHANNEL = "fradomos_background"
    fun start(ctx: Context) {
      try {
        val i = Intent(ctx, KeepAliveService::class.java)
        // From API 26 this obliges the service to call startForeground promptly; any exception
        // here is swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
        else ctx.startService(i)
      } catch (_: Exception) {}
    }
    fun stop(ctx: Context) {
      try { ctx.stopService(Intent(ctx, KeepAliveService::class.java)) } catch (_: Exception) {}
    }
  }
}
