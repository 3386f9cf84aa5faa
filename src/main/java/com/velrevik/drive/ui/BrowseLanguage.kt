/*
 * Runs in viewModelScope; without an account email nothing is fetched, and a failed fetch changes
 * nothing.
 */
package com.velrevik.drive.ui

import android.content.Context

import androidx.lifecycle.viewModelScope

import com.velrevik.core.accountpanel.fetchLanguage
import com.velrevik.core.auth.AppLocale
import com.velrevik.drive.data.DriveSession

import kotlinx.coroutines.launch

/** Pulls the server-side language and applies it to the locale. */
internal fun BrowseViewModel.syncLanguage(context: Context) {
    val email = DriveSession.accountEmail ?: return
    viewModelScope.launch {
        fetchLanguage(context, email).onSuccess { lang ->
            AppLocale.apply(context, lang)
            // A null language still reaches AppLocale.apply, but setLanguage gets only non-null
            // ones.
            if (lang != null) setLanguage(lang)
        }
    }
}
