package expo.modules.fradomosbg

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * FradomosBg — the Kotlin bridge for everything that needs Android level:
 * overlay permission and banners, the accessibility service check, bringing
 * the app to the front and the keep-alive foreground service.
 */
class FradomosBgModule : Module() {
  /**
   * Null when no React context is attached; each function then returns false.
   */
  private val ctx get() = appContext.reactContext

  override fun definition() = ModuleDefinition {
    Name("FradomosBg")

    // Is the "display over other apps" overlay permission granted?
    Function("hasOverlayPermission") {
      val c = ctx ?: return@Function false
      return@Function Settings.canDrawOverlays(c)
    }

    // Open the "Display over other apps" settings, deep-linked to this package
    Function("openOverlaySettings") {
      val c = ctx ?: return@Function false
      try {
        // Started from a non-Activity context, so NEW_TASK is required.
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + c.packageName)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        c.startActivity(intent); true
      } catch (e: Exception) { false }
    }

    // Is one of our accessibility services enabled?
    Function("voiceKeyEnabled") {
      val c = ctx ?: return@Function false
      try {
        // The setting is a colon-separated list of package/class names, null when none is enabled;
        // matching the package prefix accepts any of this app's services.
        val enabled = Settings.Secure.getString(c.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
        return@Function enabled.split(':').any { it.startsWith(c.packageName + "/", ignoreCase = true) }
      } catch (e: Exception) { false }
    }

    // Draws a small banner via the overlay; returns false without the
    // overlay permission.
    Function("showToast") { message: String, secondaryText: String, kind: String ->
      val c = ctx ?: return@Function false
      if (!Settings.canDrawOverlays(c)) return@Function false
      val color = when (kind) {
        "alert" -> "#F59E0B"          // amber
        "ring"  -> "#27ABE4"
        else    -> "#2C3E50"
      }
      val bg = android.graphics.Color.parseColor(color)
      // ring banners stay longer (9s instead of 5s)
      val durationMs = if (kind == "ring") 9000L else 5000L
      OverlayToast.show(c, message, secondaryText, bg, durationMs)
      return@Function true
    }

    // Bring the app to the front, preferring the leanback launch intent.
    Function("openApp") {
      val c = ctx ?: return@Function false
      try {
        val pm = c.packageManager
        // TV launchers expose the leanback intent; the regular launcher intent is the fallback,
        // and with neither there is nothing to open.
        var intent = pm.getLeanbackLaunchIntentForPackage(c.packageName)
        if (intent == null) {
          intent = pm.getLaunchIntentForPackage(c.packageName)
          if (intent == null) return@Function false
        }
        // REORDER_TO_FRONT reuses a running activity instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                      or Intent.FLAG_ACTIVITY_SINGLE_TOP
                      or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        c.startActivity(intent)
        true
      } catch (e: Exception) { false }
    }

    // Keep-alive foreground service hooks.
    Function("startKeepAlive") {
      ctx?.let { KeepAliveService.start(it) }
    }
    Function("stopKeepAlive") {
      ctx?.let { KeepAliveService.stop(it) }
    }
  }
}
