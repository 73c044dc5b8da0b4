/*
 * Checks FradomosBgModule's JavaScript-facing functions under Robolectric by calling them by name
 * through host(app), then reading what Android recorded: overlay permission, started activities
 * and services, views attached to the WindowManager and foreground notifications. Overlay
 * permission starts off and no launcher activity exists until a test sets them up. The last test
 * attaches no reactContext and checks that nothing reaches Android.
 */
package expo.modules.fradomosbg

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class FradomosBgModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * JUnit makes a new instance for each test, so each test gets its own module attached to the
   * application.
   */
  private val js = host(app)

  /**
   * Idling runs the work the module posted to the main looper, so banners(app) shows the attached
   * or replaced banner right after the call; the module's own result is returned.
   */
  private fun showToast(message: String, secondaryText: String, kind: String): Any? =
    js.call("showToast", message, secondaryText, kind).also { ShadowLooper.idleMainLooper() }

  @Test
  fun hasOverlayPermissionFollowsTheGrant() {
    assertEquals(false, js.call("hasOverlayPermission"))
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, js.call("hasOverlayPermission"))
  }

  @Test
  fun openOverlaySettingsDeepLinksToThisPackage() {
    assertEquals(true, js.call("openOverlaySettings"))
    val started = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.action)
    assertEquals(Uri.parse("package:" + app.packageName), started.data)
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun voiceKeyEnabledOnlyForThisAppsServices() {
    assertEquals(false, js.call("voiceKeyEnabled"))
    val key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
    // Another package, also one whose name ends with this app's package.
    Settings.Secure.putString(app.contentResolver, key, "com.other/.Svc:org.${app.packageName}/.Svc")
    assertEquals(false, js.call("voiceKeyEnabled"))
    Settings.Secure.putString(app.contentResolver, key, "com.other/.Svc:${app.packageName}/.VoiceKeyService")
    assertEquals(true, js.call("voiceKeyEnabled"))
  }

  @Test
  fun showToastNeedsThePermissionAndShowsOneBannerAtATime() {
    // Without the overlay grant, showToast returns false and attaches nothing.
    assertEquals(false, showToast("Door", "Front", "ring"))
    assertEquals(emptyList<Any>(), banners(app))
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, showToast("Someone is at the door", "Front door", "ring"))
    assertEquals(listOf(listOf("Someone is at the door", "Front door")), banners(app))
    showToast("Rule triggered", "", "alert")
    // The second call replaces the first banner instead of stacking, and an empty secondaryText
    // adds no second text view.
    assertEquals(listOf(listOf("Rule triggered")), banners(app))
  }

  @Test
  fun ringBannersStayLongerThanOthers() {
    ShadowSettings.setCanDrawOverlays(true)
    // showToast's idle also plays the 320 ms slide-in, so times below count from the call.
    showToast("Door", "", "ring")
    ShadowLooper.idleMainLooper(5300, MILLISECONDS)
    assertEquals(1, banners(app).size)
    ShadowLooper.idleMainLooper(4000, MILLISECONDS)
    assertEquals(0, banners(app).size)

    showToast("Rule", "", "alert")
    ShadowLooper.idleMainLooper(4300, MILLISECONDS)
    assertEquals(1, banners(app).size)
    ShadowLooper.idleMainLooper(1000, MILLISECONDS)
    assertEquals(0, banners(app).size)
  }

  @Test
  fun openAppPrefersLeanbackThenLauncher() {
    // With no MAIN activity registered for the package, openApp returns false and starts nothing.
    assertEquals(false, js.call("openApp"))
    assertNull(shadowOf(app).nextStartedActivity)

    val launcher = addLauncher(app, "${app.packageName}.Main", Intent.CATEGORY_LAUNCHER)
    assertEquals(true, js.call("openApp"))
    val started = shadowOf(app).nextStartedActivity
    assertEquals(launcher, started.component)
    val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
    // Masking checks that these three flags are set while allowing others.
    assertEquals(flags, started.flags and flags)

    // Once a leanback launcher exists, it wins over the launcher activity registered earlier.
    val leanback = addLauncher(app, "${app.packageName}.Tv", Intent.CATEGORY_LEANBACK_LAUNCHER)
    assertEquals(true, js.call("openApp"))
    assertEquals(leanback, shadowOf(app).nextStartedActivity.component)
  }

  @Test
  fun keepAliveRunsInTheForegroundUntilStopped() {
    js.call("startKeepAlive")
    val request = shadowOf(app).nextStartedService
    assertEquals(ComponentName(app, KeepAliveService::class.java), request.component)

    // Robolectric only records startService, so the service is built from that intent and run
    // through onCreate and onStartCommand, where it must go foreground.
    val service = Robolectric.buildService(KeepAliveService::class.java, request).create().startCommand(0, 1).get()
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("fradomos_background", notification.channelId)
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    // The channel must also be registered with NotificationManager, not only named on the
    // notification.
    assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("fradomos_background"))

    js.call("stopKeepAlive")
    assertEquals(request.component, shadowOf(app).nextStoppedService.component)
  }

  @Test
  fun withoutReactContextNothingIsTouched() {
    ShadowSettings.setCanDrawOverlays(true)
    // A host with a null reactContext: boolean functions answer false, and the keep-alive pair
    // returns null.
    val none = host(null)
    for (name in listOf("hasOverlayPermission", "openOverlaySettings", "voiceKeyEnabled", "openApp")) {
      assertEquals(name, false, none.call(name))
    }
    assertEquals(false, none.call("showToast", "Door", "Front", "ring"))
    assertNull(none.call("startKeepAlive"))
    assertNull(none.call("stopKeepAlive"))
    // Idling first lets any posted banner work run before the checks.
    ShadowLooper.idleMainLooper()
    assertEquals(emptyList<Any>(), banners(app))
    assertNull(shadowOf(app).nextStartedActivity)
    assertNull(shadowOf(app).nextStartedService)
    assertNull(shadowOf(app).nextStoppedService)
  }
}
