/*
 * Drives MainActivity under Robolectric to check its WebView setup, link routing, back handling,
 * APK downloads, the install flow after a download completes, and the notification permission
 * request. Each test gets a fresh activity from start(), with the test WorkManager installed
 * before the activity is built. downloads() reads the download list from the shadowed
 * DownloadManager. completeDownload() enqueues a download through a link, sets the shadow
 * request's status, broadcasts ACTION_DOWNLOAD_COMPLETE and advances the main looper so the
 * activity's receiver runs. request() supplies a fixed main-frame GET with a user gesture to the
 * WebViewClient.
 */
package com.soldedex.hvhwebapp

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var webView: WebView

    @Before
    fun start() {
        // The test WorkManager is installed before the activity exists, so any work requested
        // while it starts runs at once on the SynchronousExecutor.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // setup() takes the activity through create, start, postCreate and resume, so every test
        // begins from a loaded, resumed screen.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        webView = controller.get().findViewById(R.id.webView)
        // ShadowDownloadManager numbers downloads from 0, DownloadManager's database from 1.
        downloadManager().let { it.remove(it.enqueue(DownloadManager.Request(Uri.parse("https://webapp-host.example/")))) }
    }

    @Test
    fun webScreenLoadsHomeWithBridgesAndKeepsSiteLinksInside() {
        val web = shadowOf(webView)
        assertEquals("https://webapp-host.example/inside.html", web.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        // The user agent must end with a space, "HVHWebApp/" and a token without whitespace; the
        // full string is the failure message.
        assertTrue(webView.settings.userAgentString, webView.settings.userAgentString.matches(Regex(".+ HVHWebApp/\\S+")))
        assertTrue(web.getJavascriptInterface("HvhNativeAlerts") is CityAlertBridge)
        assertTrue(web.getJavascriptInterface("HvhNativeApp") != null)

        val progress = controller.get().findViewById<ProgressBar>(R.id.webProgress)
        // A value of 40 is below 100, so the bar must show; 100 must hide it.
        web.webChromeClient.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, progress.visibility)
        web.webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progress.visibility)

        // A same-host link returns false so the WebView loads it itself; a tel: link returns true
        // and must go to an outside ACTION_VIEW activity.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(webView, request("https://webapp-host.example/tour")))
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, request("tel:+331234")))
        val external = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("tel:+331234", external.dataString)

        // With history, back must step the WebView back once and keep the activity; without
        // history, back must finish it.
        web.setCanGoBack(true)
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(controller.get().isFinishing)
        web.setCanGoBack(false)
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun apkLinkAndSiteBridgeEnqueueDownloadsOnceWithinFiveSeconds() {
        val apkUrl = "https://webapp-host.example/downloads/HVH-Website.apk?v=2"
        // The query "?v=2" must stay in the enqueued URI, while the title is only the file name.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(apkUrl)))
        val (id, uri) = downloads().single()
        assertEquals(apkUrl, uri)
        // The outer shadowOf gives ShadowDownloadManager, whose getRequest returns the Request;
        // the inner one exposes its title and headers.
        val enqueued = shadowOf(shadowOf(downloadManager()).getRequest(id))
        assertEquals("HVH-Website.apk", enqueued.title)
        assertTrue(enqueued.requestHeaders.any { it.first == "User-Agent" && it.second == webView.settings.userAgentString })

        // A repeat of the same URL inside the five-second window, a link to another host, and a
        // listener download from another host must all leave only the first download.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(apkUrl))
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request("https://other-site.example/evil.apk"))
        shadowOf(webView).downloadListener.onDownloadStart("https://other-site.example/evil.apk", "UA", null, null, 1L)
        assertEquals(listOf(id), downloads().map { it.first })

        val appBridge = shadowOf(webView).getJavascriptInterface("HvhNativeApp")
        // The bridge's class is not visible to the test, so downloadApk(String) is reached by
        // reflection.
        val downloadApk = appBridge.javaClass.getMethod("downloadApk", String::class.java)
        downloadApk.invoke(appBridge, "https://other-site.example/evil.apk")
        assertEquals(listOf(id), downloads().map { it.first })
        downloadApk.invoke(appBridge, "downloads/HVH-Website-2.apk")
        assertEquals(listOf("https://webapp-host.example/downloads/HVH-Website-2.apk"), downloads().map { it.second })
    }

    @Test
    fun completedDownloadOpensInstallSettingThenInstallerAndFailureToasts() {
        // Exactly one registered receiver may listen for ACTION_DOWNLOAD_COMPLETE, and its flags
        // must include RECEIVER_EXPORTED.
        val receiver = shadowOf(app).registeredReceivers.single { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }
        assertEquals("DownloadManager's broadcasts come from another app", Context.RECEIVER_EXPORTED, receiver.flags and Context.RECEIVER_EXPORTED)
        val pm = shadowOf(app.packageManager)
        // Without install permission a finished APK opens the unknown-sources settings screen with
        // a toast; after permission is granted, pause then resume must open the installer.
        pm.setCanRequestPackageInstalls(false)
        completeDownload("https://webapp-host.example/a.apk", DownloadManager.STATUS_SUCCESSFUL)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        assertEquals("Allow installs for HVH, then the update installer will open.", ShadowToast.getTextOfLatestToast())

        pm.setCanRequestPackageInstalls(true)
        controller.pause().resume()
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)

        // With permission already held, a later successful download goes straight to the
        // installer.
        completeDownload("https://webapp-host.example/b.apk", DownloadManager.STATUS_SUCCESSFUL)
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)

        completeDownload("https://webapp-host.example/c.apk", DownloadManager.STATUS_FAILED)
        assertEquals("HVH download failed. Try the update again.", ShadowToast.getTextOfLatestToast())
        // completeDownload cleared the started activities, so null here shows that the failure
        // opened nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun notificationPermissionIsRequestedAtStart() {
        // The permission request was made while setup() ran the activity.
        val asked = shadowOf(controller.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
    }

    private fun completeDownload(url: String, status: Int) {
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(url))
        // The newest download has the highest id, so maxOf picks the one just enqueued.
        val id = downloads().maxOf { it.first }
        shadowOf(shadowOf(downloadManager()).getRequest(id)).setStatus(status)
        // Clearing first means a later nextStartedActivity sees only what the broadcast caused.
        shadowOf(app).clearNextStartedActivities()
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Runs the main-looper tasks queued by the broadcast, including any delayed by up to 200
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    private fun downloadManager() = app.getSystemService(DownloadManager::class.java)

    /** (id, URI) of each download the DownloadManager holds. */
    private fun downloads(): List<Pair<Long, String>> = downloadManager().query(DownloadManager.Query()).use { c ->
        buildList {
            while (c.moveToNext()) {
                // Each row yields its id and the URI the request was enqueued with.
                add(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)) to c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)))
            }
        }
    }

    /**
     * Every call here is a main-frame GET with a gesture, no redirect and no headers; only the URL
     * varies.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
