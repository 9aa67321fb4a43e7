/*
 * Checks the launcher entry. SplashActivity shows its texts and colours parts of the wordmark.
 * After 1.9 seconds of uptime it starts MainActivity with the launch extras and a cleared task,
 * then finishes; closed early, it starts nothing. Timing is driven by idling the main looper up to
 * absolute uptimes measured from create().
 */
package com.soldedex.hvhwebapp

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val launchIntent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    @Test
    fun launcherShowsSplashThenOpensMainWithExtrasAndClearedTask() {
        assertEquals(SplashActivity::class.java.name, launchIntent.component!!.className)
        val controller = Robolectric.buildActivity(SplashActivity::class.java, launchIntent.putExtra("from", "push")).create()
        // Taken right after create() as the reference for the 1900 ms delay; since start, resume
        // and visible already advance the clock, the later waits target absolute uptimes.
        val createdAt = SystemClock.uptimeMillis()
        val splash = controller.start().resume().visible().get() // the intro animation runs the clock on

        assertEquals(app.getString(R.string.splash_powered_by), splash.findViewById<TextView>(R.id.splashPoweredBy).text)
        assertEquals(app.getString(R.string.splash_subtitle), splash.findViewById<TextView>(R.id.splashSubtitle).text)
        val wordmark = splash.findViewById<TextView>(R.id.splashWordmark).text as Spanned
        // Only the spans that carry a ForegroundColorSpan are kept, so the expected list means
        // just CLOUD and ! are coloured.
        val coloured = wordmark.getSpans(0, wordmark.length, ForegroundColorSpan::class.java)
            .map { wordmark.substring(wordmark.getSpanStart(it), wordmark.getSpanEnd(it)) }
        assertEquals(listOf("CLOUD", "!"), coloured)

        // Nothing has started at 1880 ms but the next activity is there by 1900 ms, which pins the
        // delay within that 20 ms window.
        idleUntil(createdAt + 1_880)
        assertNull(shadowOf(splash).peekNextStartedActivity())
        idleUntil(createdAt + 1_900)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("push", next.getStringExtra("from"))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun splashClosedEarlyOpensNothing() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java, launchIntent).setup()
        // Destroyed long before the delay ends; idling 3 s further shows that the pending start
        // was dropped.
        controller.pause().stop().destroy()
        idleUntil(SystemClock.uptimeMillis() + 3_000)
        assertNull(shadowOf(controller.get()).peekNextStartedActivity())
    }

    /**
     * idleFor takes a duration, so the absolute target uptime is turned into the time still left
     * from now.
     */
    private fun idleUntil(uptimeMs: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptimeMs - SystemClock.uptimeMillis()))
    }
}
