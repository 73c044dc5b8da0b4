package expo.modules.fradomosbg

import android.content.Intent
import expo.modules.kotlin.modules.Module
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.io.File

/**
 * The start: does the Expo host's part under Robolectric. It loads the module named in
 * expo-module.config.json, attaches the application as reactContext and calls each function as
 * the app's JavaScript would, printing what it returned and what Android then shows.
 * Run it with: mvn -B test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val config = JSONObject(File("expo-module.config.json").readText())
    val className = config.getJSONObject("android").getJSONArray("modules").getString(0)
    val js = host(app, Class.forName(className).getDeclaredConstructor().newInstance() as Module)
    println("Loaded ${js.name} ($className)")

    fun call(name: String, vararg args: Any?) = js.call(name, *args).also { println("$name -> $it") }

    call("hasOverlayPermission")
    call("openOverlaySettings")
    println("  started: ${shadowOf(app).nextStartedActivity.let { "$it ${it.data}" }}")
    ShadowSettings.setCanDrawOverlays(true) // the person grants it on that screen
    call("hasOverlayPermission")

    call("showToast", "Someone is at the door", "Front door", "ring")
    ShadowLooper.idleMainLooper()
    println("  attached banners: ${banners(app)}")
    call("showToast", "Rule triggered", "", "alert")
    ShadowLooper.idleMainLooper()
    println("  attached banners: ${banners(app)}")

    call("voiceKeyEnabled")

    // The app's own manifest declares its launcher activity.
    addLauncher(app, "${app.packageName}.MainActivity", Intent.CATEGORY_LAUNCHER)
    call("openApp")
    println("  started: ${shadowOf(app).nextStartedActivity}")

    call("startKeepAlive")
    val request = shadowOf(app).nextStartedService
    println("  requested service: $request")
    val service = Robolectric.buildService(KeepAliveService::class.java, request).create().startCommand(0, 1).get()
    val n = shadowOf(service).lastForegroundNotification
    println("  foreground notification: ${n.extras.getString("android.title")} / ${n.channelId}")
    call("stopKeepAlive")
    println("  stop requested: ${shadowOf(app).nextStoppedService}")
  }
}
