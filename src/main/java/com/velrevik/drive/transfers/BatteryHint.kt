package com.velrevik.drive.transfers

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.velrevik.drive.R

/** The one-off hint to exempt the app from battery optimisation, so long transfers keep running. */
object BatteryHint {
    private const val PREFS = "battery_hint"
    private const val KEY_SHOWN = "shown_at"
    private const val AGAIN_AFTER_MS = 24 * 60 * 60 * 1000L

    /** Once while a transfer runs; after an interrupted transfer again, at most once a day. */
    fun shouldPrompt(context: Context, afterInterruption: Boolean = false): Boolean {
        val power = context.getSystemService(PowerManager::class.java)
        if (power == null || power.isIgnoringBatteryOptimizations(context.packageName)) return false
        val shownAt = prefs(context).getLong(KEY_SHOWN, 0L)
        return shownAt == 0L || (afterInterruption && System.currentTimeMillis() - shownAt > AGAIN_AFTER_MS)
    }

    fun markShown(context: Context) {
        prefs(context).edit().putLong(KEY_SHOWN, System.currentTimeMillis()).apply()
    }

    fun message(context: Context): String = context.getString(
        if (Build.MANUFACTURER.equals("xiaomi", ignoreCase = true)) R.string.battery_xiaomi else R.string.battery_generic,
    )

    /** The exemption request; the settings list where a phone offers no request screen. */
    fun openSettings(context: Context) {
        val request = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
        runCatching { context.startActivity(request.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.onFailure {
            runCatching { context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
