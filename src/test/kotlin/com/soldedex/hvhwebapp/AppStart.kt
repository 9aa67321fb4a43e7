package com.soldedex.hvhwebapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.startup.InitializationProvider
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under its host, Robolectric (not a test: surefire runs it only when named, see the
 * README). It does what the OS does at launch and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")

        val splash = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        listOf(R.id.splashPoweredBy, R.id.splashWordmark, R.id.splashSubtitle).forEach { id ->
            println("${splash.javaClass.simpleName}: ${splash.findViewById<TextView>(id).text}")
        }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_900))
        val main = launch(shadowOf(splash).nextStartedActivity)
        println("${main.javaClass.simpleName}: ${shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl}")
    }

    private fun launch(intent: Intent): Activity {
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(activityClass, intent).setup().get()
    }
}
