package com.application.timestripe

import android.content.Intent
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as the launcher does (or with the given intent) and lets its posts run. */
fun launch(intent: Intent? = null): ActivityController<MainActivity> {
    val context = RuntimeEnvironment.getApplication()
    val start = intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, start).setup().also {
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The names of the views of MainActivity's layout that show. */
fun MainActivity.shown() = mapOf("webView" to binding.webView, "loadingView" to binding.loadingView,
    "errorConnectionView" to binding.errorConnectionView).filterValues { it.visibility == View.VISIBLE }.keys.toList()

/** The app's start under Robolectric: `mvn -q test -Dtest=Start` prints what MainActivity shows and loads. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = launch().get()
        println("MainActivity shows ${activity.shown()} and loaded ${shadowOf(activity.webView).lastLoadedUrl}")
    }
}
