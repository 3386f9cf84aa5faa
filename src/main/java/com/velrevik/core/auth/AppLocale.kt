package com.velrevik.core.auth

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

/** The app's chosen language, kept apart from the system's. */
object AppLocale {

    private const val PREFS = "velrevik-locale"
    private const val KEY_TAG = "tag"

    private fun stored(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TAG, null)

    /** [base] in the chosen language; [base] itself when the system's language is used. */
    fun wrap(base: Context): Context {
        val tag = stored(base) ?: return base
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale.forLanguageTag(tag))
        return base.createConfigurationContext(config)
    }

    /**
     * Stores [tag] as the chosen language (null: the system's) and, when it changed and the
     * activity behind [context] shows another language, recreates that activity so its strings
     * follow.
     */
    fun apply(context: Context, tag: String?) {
        if (stored(context) == tag) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TAG, tag).apply()
        var c: Context? = context
        while (c is ContextWrapper && c !is Activity) c = c.baseContext
        val activity = c as? Activity ?: return
        val shown = activity.resources.configuration.locales[0]
        val wanted = tag?.let { Locale.forLanguageTag(it) } ?: Resources.getSystem().configuration.locales[0]
        if (wanted.language != shown.language || (wanted.country.isNotEmpty() && wanted.country != shown.country)) {
            activity.recreate()
        }
    }
}
