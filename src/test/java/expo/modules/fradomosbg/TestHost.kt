package expo.modules.fradomosbg

import android.content.Context
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import expo.modules.kotlin.modules.AppContext
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Joins the module as the Expo host does: attached to [reactContext], functions called by name. */
fun host(reactContext: Context?) = FradomosBgModule().apply { appContext = AppContext(reactContext) }.definition()

/** The texts of each overlay banner attached to the WindowManager of [ctx]. */
fun banners(ctx: Context) = Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(WindowManager::class.java)).views.map { v ->
  (v as ViewGroup).let { g -> (0 until g.childCount).map { (g.getChildAt(it) as TextView).text.toString() } }
}
