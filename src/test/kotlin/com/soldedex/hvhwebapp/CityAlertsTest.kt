/*
 * Drives the city alert feature under Robolectric from the bridge and worker down to posted
 * notifications. Each test points the system property hvh.alert.endpoint at a ScheduleServer on a
 * free loopback port that rereads the temp file content, so serve() rewriting that file changes
 * what the next fetch sees. WorkManager runs on a SynchronousExecutor. run() enqueues the
 * immediate work through CityAlertScheduler and polls its unique-work state. Notifications pile up
 * in the shadow NotificationManager until takeTitles() reads and clears them, so each test calls
 * it after every run.
 */
package com.soldedex.hvhwebapp

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.webkit.WebView
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CityAlertsTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val notifications by lazy { app.getSystemService(NotificationManager::class.java)!! }
    /**
     * Taken once per test instance; trip() offsets every date from it, so schedules are relative
     * to the day the suite runs.
     */
    private val today = LocalDate.now()
    private lateinit var content: File
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        content = folder.newFile("site-content.json")
        // Port 0 lets the server pick a free port, and the endpoint property is built from the
        // port it actually got.
        server = ScheduleServer.start(0, content.toPath())
        System.setProperty("hvh.alert.endpoint", "http://127.0.0.1:${server.address.port}${ScheduleServer.PATH}")
        // Granted up front so alerts can post; the first test later revokes it to check that
        // nothing is posted without it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        // Stopped with no grace delay; clearing the property matters because system properties are
        // shared by every test in the JVM.
        server.stop(0)
        System.clearProperty("hvh.alert.endpoint")
    }

    @Test
    fun pageSavesAndClearsCitiesAndSendsTestAlert() {
        serve()
        val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<WebView>(R.id.webView)
        val bridge = shadowOf(webView).getJavascriptInterface("HvhNativeAlerts") as CityAlertBridge
        val workManager = WorkManager.getInstance(app)
        workManager.cancelAllWork().result.get() // what MainActivity itself scheduled
        // pruneWork drops the cancelled records, so the unique-work queries below see only what
        // saveCities enqueues.
        workManager.pruneWork().result.get()

        // The expected prefs show the blank city dropped and " Paris " trimmed; saving also
        // enqueues a 15-minute periodic poll that needs a connection, plus one immediate run.
        bridge.saveCities("""{"enabled":true,"cities":[" Paris ",""],"otherCities":["Lyon"]}""")
        val saved = NativeAlertPrefs(true, listOf("Paris"), listOf("Lyon"))
        assertEquals(saved, CityAlertStore.read(app))
        val poll = workManager.getWorkInfosForUniqueWork("hvh_city_alert_poll").get().single()
        assertEquals(NetworkType.CONNECTED, poll.constraints.requiredNetworkType)
        assertEquals(TimeUnit.MINUTES.toMillis(15), poll.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(1, workManager.getWorkInfosForUniqueWork("hvh_city_alert_now").get().size)
        // Malformed JSON leaves the stored prefs as they were rather than clearing them.
        bridge.saveCities("{not json")
        assertEquals(saved, CityAlertStore.read(app))
        bridge.clearCities()
        assertNull(CityAlertStore.read(app))

        // A blank title falls back to "COMING TO PARIS"; once the permission is denied, the second
        // call posts nothing, so the count stays at 1.
        bridge.sendTestAlert("  ", "Test body")
        val posted = shadowOf(notifications).allNotifications.single()
        assertEquals("hvh_city_alerts_v1", posted.channelId)
        assertEquals("COMING TO PARIS", posted.extras.getString(Notification.EXTRA_TITLE))
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        bridge.sendTestAlert("IN PARIS TODAY", "")
        assertEquals(1, shadowOf(notifications).allNotifications.size)
    }

    @Test
    fun runsOverAChangingScheduleAlertNewMovedCancelledAndArrivalTrips() {
        // Paris is a watched city and London an other city; Berlin is in neither. The first run
        // therefore alerts only for the two future Paris trips and ignores the London trip that is
        // already over.
        CityAlertStore.save(app, NativeAlertPrefs(true, listOf("Paris"), listOf("London")))
        val paris = listOf(trip("Paris", 10, 12), trip("Paris", 30, 31))
        serve(*paris.toTypedArray(), trip("Berlin", 5, 6), trip("London", -5, -1))
        assertEquals(WorkInfo.State.SUCCEEDED, run())
        assertEquals(listOf("COMING TO PARIS", "COMING TO PARIS"), takeTitles())

        // Each Paris trip shifts by one or two days and London now starts today, so the next run
        // owes a moved alert per Paris trip plus London alerts.
        val moved = listOf(trip("Paris", 11, 13), trip("Paris", 32, 33))
        val london = trip("London", 0, 2)
        serve(*moved.toTypedArray(), london)
        run()
        val bodies = shadowOf(notifications).allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) }
        for (i in paris.indices) {
            val from = formatDateRange(paris[i].start, paris[i].end)
            assertTrue("$bodies", bodies.contains("Paris moved from $from to ${formatDateRange(moved[i].start, moved[i].end)}."))
        }
        // Four alerts are due; the arrival one waits for the next run.
        assertEquals(listOf("COMING TO LONDON", "PARIS DATES UPDATED", "PARIS DATES UPDATED"), takeTitles())

        // Dropping the second Paris trip yields a cancellation, and the held-back London arrival
        // alert comes out on this run; a further run with the same schedule posts nothing.
        serve(moved[0], london)
        run()
        assertEquals(listOf("IN LONDON TODAY", "PARIS TRIP CANCELLED"), takeTitles())
        run()
        assertEquals(emptyList<String>(), takeTitles())
    }

    @Test
    fun fetchesNothingWithoutConfigAndRetriesOnServerErrorOrAnswerWithoutTouring() {
        content.delete() // the stub answers 500, so any fetch would end in a retry
        // Disabled prefs and an empty city list both succeed without a fetch; only the third setup
        // reaches the server, gets 500 and ends ENQUEUED for a retry.
        CityAlertStore.save(app, NativeAlertPrefs(false, listOf("Paris"), emptyList()))
        assertEquals(WorkInfo.State.SUCCEEDED, run())
        CityAlertStore.save(app, NativeAlertPrefs(true, emptyList(), emptyList()))
        assertEquals(WorkInfo.State.SUCCEEDED, run())
        CityAlertStore.save(app, NativeAlertPrefs(true, listOf("Paris"), emptyList()))
        assertEquals(WorkInfo.State.ENQUEUED, run())

        serve(trip("Paris", 3, 4))
        assertEquals(WorkInfo.State.SUCCEEDED, run())
        assertEquals(listOf("COMING TO PARIS"), takeTitles())
        // A body without a touring array also leads to a retry rather than being read as an empty
        // schedule.
        content.writeText("""{"news":[]}""")
        assertEquals(WorkInfo.State.ENQUEUED, run())
        serve(trip("Paris", 3, 4))
        assertEquals(WorkInfo.State.SUCCEEDED, run())
        assertEquals(emptyList<String>(), takeTitles()) // no cancellation, and the snapshot was kept
    }

    /**
     * Days count from today, so negative offsets such as -5..-1 give a trip that is already over.
     */
    private fun trip(city: String, fromDays: Long, toDays: Long) =
        ScheduleEntry(city, today.plusDays(fromDays), today.plusDays(toDays))

    /**
     * Writes {"touring":[...]} with ISO dates from LocalDate.toString; with no arguments it serves
     * an empty touring list.
     */
    private fun serve(vararg trips: ScheduleEntry) {
        val touring = JSONArray()
        trips.forEach { touring.put(JSONObject().put("city", it.city).put("start", "${it.start}").put("end", "${it.end}")) }
        content.writeText(JSONObject().put("touring", touring).toString())
    }

    /** Runs the immediate alert work as the app enqueues it; gives its state once it ended or awaits a retry. */
    private fun run(): WorkInfo.State {
        CityAlertScheduler.runNow(app)
        // Up to 400 passes with 25 ms sleeps, about ten seconds, draining main-looper tasks on
        // each pass before reading the state.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork("hvh_city_alert_now").get().single()
            // ENQUEUED with a nonzero attempt count means the work ran and asked for a retry;
            // ENQUEUED before any attempt keeps the loop polling.
            if (info.state.isFinished || (info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0)) return info.state
            Thread.sleep(25)
        }
        throw AssertionError("the alert run did not end")
    }

    /**
     * Sorting keeps comparisons independent of posting order; cancelAll empties the list so the
     * next call sees only new alerts.
     */
    private fun takeTitles(): List<String> {
        val titles = shadowOf(notifications).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE)!! }
        notifications.cancelAll()
        return titles.sorted()
    }
}
