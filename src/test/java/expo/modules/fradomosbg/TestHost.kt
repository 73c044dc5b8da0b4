package expo.modules.fradomosbg

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Joins the module as the Expo host does: attached to [reactContext], functions called by name. */
fun host(reactContext: Context?, module: Module = FradomosBgModule()) =
  module.apply { appContext = AppContext(reactContext) }.definition()

/** Registers activity [name] of the app as its manifest would, as a MAIN activity of [category]. */
fun addLauncher(app: Context, name: String, category: String) = ComponentName(app.packageName, name).also {
  shadowOf(app.packageManager).addActivityIfNotPresent(it)
  shadowOf(app.packageManager).addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(category) })
}

/** The texts of each overlay banner attached to the WindowManager of [ctx]. */
fun banners(ctx: Context) = Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(WindowManager::class.java)).views.map { v ->
  (v as ViewGroup).let { g -> (0 until g.childCount).map { (g.getChildAt(it) as TextView).text.toString() } }
}
