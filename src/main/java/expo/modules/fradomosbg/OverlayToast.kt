/*
 * Shows one transient card over other apps. show builds a bold title and an optional body line
 * inside a rounded panel whose border uses the accent colour, attaches it near the top-end corner,
 * fades and slides it in, and schedules a slide-out after ms milliseconds. The shared view and
 * remove fields track the card on screen and its pending removal. hide clears both, and show calls
 * it first, so a new card replaces the previous one.
 */
package expo.modules.fradomosbg

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

// A small on-screen toast drawn over other apps by attaching a view directly
// to the WindowManager (requires the "Display over other apps" permission).
//
// All UI work is posted to the main thread so this can be called from any thread.

object OverlayToast {
    /**
     * view and remove are only read and written in work run on the main thread, either posted
     * through this handler or run as animation end actions.
     */
    private val main = Handler(Looper.getMainLooper())
    private var view: View? = null
    private var remove: Runnable? = null

    /**
     * Converts dp to pixels using the display density; for example, 20f on a 2.0-density screen
     * gives 40 px.
     */
    private fun dp(ctx: Context, v: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, ctx.resources.displayMetrics)

    fun show(app: Context, title: String, body: String, accent: Int, ms: Long) {
        main.post {
            val ctx = app.applicationContext
            // Without the permission the call does nothing and the caller gets no error.
            if (!Settings.canDrawOverlays(ctx)) return@post // permission not granted

            try {
                val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                // Called without a view, hide removes whatever card is showing and cancels its
                // scheduled slide-out.
                hide(wm) // clear any previous toast first

                val root = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(ctx, 20f).toInt(), dp(ctx, 16f).toInt(), dp(ctx, 20f).toInt(), dp(ctx, 16f).toInt())
                    background = GradientDrawable().apply {
                        cornerRadius = dp(ctx, 18f)
                        setColor(Color.parseColor("#F2111821"))
                        setStroke(dp(ctx, 2f).toInt(), accent)
                    }
                    elevation = dp(ctx, 8f)
                }

                root.addView(TextView(ctx).apply {
                    text = title
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                    typeface = Typeface.DEFAULT_BOLD
                    maxLines = 2
                })

                if (body.isNotEmpty()) {
                    root.addView(TextView(ctx).apply {
                        text = body
                        setTextColor(Color.parseColor("#AFC0D0"))
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                        maxLines = 3
                    })
                }

                // API 26 and later require TYPE_APPLICATION_OVERLAY for overlay windows, so older
                // versions fall back to TYPE_PHONE.
                val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else
                    @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE

                val lp = WindowManager.LayoutParams(
                    dp(ctx, 380f).toInt(),
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT
                ).apply {
                    // With END gravity, x is an inset from the right edge, which places the card
                    // 48 dp from the right and 40 dp from the top.
                    gravity = Gravity.TOP or Gravity.END
                    x = dp(ctx, 48f).toInt()
                    y = dp(ctx, 40f).toInt()
                }

                // The card starts transparent and shifted 60 dp right, so the animation below
                // slides it into place over 320 ms.
                root.alpha = 0f
                root.translationX = dp(ctx, 60f)
                wm.addView(root, lp)
                view = root
                root.animate().alpha(1f).translationX(0f).setDuration(320).start()

                // Passing root limits removal to this card, so if a newer card has replaced it,
                // hide leaves the newer card alone.
                remove = Runnable {
                    root.animate().alpha(0f).translationX(dp(ctx, 60f)).setDuration(320)
                        .withEndAction { hide(wm, root) }
                        .start()
                }
                // The delay starts once the card is attached, so it stays up about ms plus the 320
                // ms exit.
                main.postDelayed(remove!!, ms)
            } catch (_: Exception) {
                // Failed to attach the overlay: ignore.
                view = null
            }
        }
    }

    private fun hide(wm: WindowManager, only: View? = null) {
        val v = view ?: return
        if (only != null && only !== v) return
        remove?.let { main.removeCallbacks(it) }
        remove = null
        // Errors from removeView are swallowed so that view is still reset to null.
        try { wm.removeView(v) } catch (_: Exception) {}
        view = null
    }
}
