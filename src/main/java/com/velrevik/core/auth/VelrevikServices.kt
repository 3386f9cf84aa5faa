package com.velrevik.core.auth

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

/** The services app ("Quillon Hub") that holds the Velrevik accounts and signs users in. */
object VelrevikServices {

    /** Package name of the services app (declared in the manifest's `<queries>`). */
    const val PACKAGE = "com.quillon.hub"

    /** Action of the services app's sign-in screen. */
    const val ACTION_SIGN_IN = "com.quillon.hub.action.SIGN_IN"

    /** True when the package manager knows the services app. */
    fun isInstalled(context: Context): Boolean =
        try {
            context.packageManager.getPackageInfo(PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    /** Opens the services app's sign-in screen. */
    fun signInIntent(): Intent = Intent(ACTION_SIGN_IN).setPackage(PACKAGE)

    /**
     * Opens the services app's store listing, else [url] in the browser. [newTask] starts it in a
     * task of its own (needed from a non-activity context).
     */
    fun openListing(context: Context, newTask: Boolean, url: String) {
        val flags = if (newTask) Intent.FLAG_ACTIVITY_NEW_TASK else 0
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$PACKAGE")).addFlags(flags),
            )
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(flags))
        }
    }

    /** The device's maker and model, e.g. "Google Pixel 8". */
    fun deviceModel(): String =
        if (Build.MODEL.startsWith(Build.MANUFACTURER, ignoreCase = true)) Build.MODEL
        else "${Build.MANUFACTURER} ${Build.MODEL}"
}
