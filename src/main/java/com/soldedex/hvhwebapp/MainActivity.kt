/*
 * Hosts the site in a WebView and runs in-app update downloads of APK files from that site.
 * Downloads reach enqueueDownload from three paths: the WebView download listener, .apk links
 * caught in shouldOverrideUrlLoading, and the downloadApk method that page script calls. An
 * accepted download first clears earlier copies, then is queued with DownloadManager, and its id
 * is added to a SharedPreferences set. A completion broadcast moves a successful tracked id into a
 * single pending-install slot, which the retrying handler or the next onResume opens in the
 * package installer once install permission is granted.
 */
package com.soldedex.hvhwebapp

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    /**
     * Kept so onDestroy can unregister this exact receiver and so registerDownloadCompleteReceiver
     * never registers a second one.
     */
    private var downloadCompleteReceiver: BroadcastReceiver? = null
    /**
     * Used only for installer-launch retries, because its queue is cleared wholesale with
     * removeCallbacksAndMessages(null); anything else posted here would be cancelled too.
     */
    private val installLaunchHandler = Handler(Looper.getMainLooper())
    /**
     * Together with lastDownloadRequestUrl, records the last download request for
     * isDuplicateDownloadRequest; elapsedRealtime keeps the window unaffected by wall-clock
     * changes.
     */
    private var lastDownloadRequestAtMs = 0L
    private var lastDownloadRequestUrl: String? = null
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts; the result is ignored, so a denial only means download notifications may
     * not appear.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.webProgress)
        val installedVersionName = getInstalledVersionName()

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            mediaPlaybackRequiresUserGesture = false
            // Appends an app marker to the default agent, e.g. version 2.0 yields "<default agent>
            // HVHWebApp/2.0", so the site can see it runs inside the app.
            userAgentString = "$userAgentString HVHWebApp/$installedVersionName"
        }

        // Exposes both objects to page script under these global names, e.g.
        // window.HvhNativeApp.downloadApk(url).
        webView.addJavascriptInterface(CityAlertBridge(applicationContext), "HvhNativeAlerts")
        webView.addJavascriptInterface(AppBridge(), "HvhNativeApp")

        // Downloads the WebView hands off itself go through the same origin, duplicate and cleanup
        // checks as the other paths; the content length is ignored.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            enqueueDownload(url, userAgent, contentDisposition, mimeType)
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return false
                // Only the path is checked, so .apk links are queued and never navigated;
                // returning true stops the WebView from loading them too. The request headers may
                // lack a User-Agent, hence the fallback.
                if (isApkDownload(uri)) {
                    enqueueDownload(
                        url = uri.toString(),
                        userAgent = request.requestHeaders["User-Agent"] ?: webView.settings.userAgentString,
                        contentDisposition = null,
                        mimeType = APK_MIME_TYPE
                    )
                    return true
                }
                // Non-web schemes go to another app; if none handles them this returns false and
                // the WebView tries to load the URL itself.
                return handleExternalScheme(uri)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Hides the bar even if the progress callback never reported 100.
                progressBar.visibility = View.GONE
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.progress = newProgress
                // E.g. 45 shows the bar at 45 percent; 100 hides it.
                progressBar.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }
        }

        // Back walks WebView history first. When none is left the callback disables itself before
        // re-dispatching, otherwise onBackPressed would call this same callback again instead of
        // the default behaviour; it stays disabled afterwards.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        // After recreation the saved history is restored rather than reloading the home page.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else {
            webView.loadUrl(HOME_URL)
        }

        registerDownloadCompleteReceiver()
        maybeRequestNotificationPermission()

        // Both the schedule and an immediate run are requested each time the activity is created.
        CityAlertScheduler.ensureScheduled(applicationContext)
        CityAlertScheduler.runNow(applicationContext)
    }

    override fun onResume() {
        super.onResume()
        // This is where a pending install resumes after the user returns from the unknown-sources
        // settings screen.
        maybeLaunchPendingDownloadedApk()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved before super so the bundle carries the WebView history used in onCreate.
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is ignored.
        downloadCompleteReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (_: IllegalArgumentException) {
            }
        }
        downloadCompleteReceiver = null

        // Teardown order: stop loading, swap to a blank page, drop history, detach children, then
        // destroy, which must be last because the WebView is unusable afterwards.
        webView.stopLoading()
        webView.loadUrl("about:blank")
        webView.clearHistory()
        webView.removeAllViews()
        webView.destroy()

        super.onDestroy()
    }

    /**
     * Returns true only when another app accepted the URI.
     */
    private fun handleExternalScheme(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase().orEmpty()
        if (scheme == "http" || scheme == "https") return false

        val externalIntent = Intent(Intent.ACTION_VIEW, uri)
        return try {
            startActivity(externalIntent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    /**
     * Case-insensitive and query-blind: "/app.APK?v=2" matches, "/get?file=app.apk" does not.
     */
    private fun isApkDownload(uri: Uri): Boolean {
        val path = uri.path?.lowercase().orEmpty()
        return path.endsWith(".apk")
    }

    private fun enqueueDownload(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        // Null or blank URLs are ignored.
        val rawUrl = url?.trim().orEmpty()
        if (rawUrl.isEmpty()) return

        // Relative URLs are resolved against SITE_ORIGIN; then both the page now shown and the
        // target must be on that origin, so with no page loaded (null url) nothing is queued.
        val downloadUrl = resolveUpdateUrl(rawUrl)
        if (!isSiteUrl(webView.url) || !isSiteUrl(downloadUrl)) return
        // Runs after the origin check, so only site URLs update the duplicate-tracking state.
        if (isDuplicateDownloadRequest(downloadUrl)) return

        val guessedName = URLUtil.guessFileName(downloadUrl, contentDisposition, mimeType)
        val fileName = guessedName.ifBlank { DEFAULT_APK_FILE_NAME }
        // A missing MIME type is treated as an APK, so such downloads are later tracked for
        // install.
        val downloadMimeType = if (mimeType.isNullOrBlank()) APK_MIME_TYPE else mimeType
        val downloadManager = getSystemService(DOWNLOAD_SERVICE) as? DownloadManager

        // Without DownloadManager the URL is handed to an external app instead.
        if (downloadManager == null) {
            openExternalUrl(downloadUrl)
            return
        }

        // Runs before enqueue so the destination name in Downloads is free of older copies and
        // their "name (n).apk" variants.
        clearPreviousApkDownloads(downloadManager, fileName)

        val request = try {
            DownloadManager.Request(Uri.parse(downloadUrl)).apply {
                // The cookie string and user agent are copied into the request so the server sees
                // the same session as the page.
                val cookies = CookieManager.getInstance().getCookie(downloadUrl)
                setTitle(fileName)
                setDescription("Downloading HVH update")
                setMimeType(downloadMimeType)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                @Suppress("DEPRECATION")
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                addRequestHeader("User-Agent", userAgent ?: webView.settings.userAgentString)
                if (!cookies.isNullOrBlank()) {
                    addRequestHeader("Cookie", cookies)
                }
            }
        } catch (_: Throwable) {
            openExternalUrl(downloadUrl)
            return
        }

        try {
            val downloadId = downloadManager.enqueue(request)
            // Only APK-typed or .apk-path downloads are tracked; e.g. "application/pdf" at
            // /file.pdf still downloads but never triggers the installer.
            if (downloadMimeType == APK_MIME_TYPE || isApkDownload(Uri.parse(downloadUrl))) trackDownloadId(downloadId)
            Toast.makeText(this, "HVH download started.", Toast.LENGTH_SHORT).show()
        } catch (_: Throwable) {
            openExternalUrl(downloadUrl)
        }
    }

    /**
     * Returns true for the same URL within DUPLICATE_DOWNLOAD_WINDOW_MS. The time is updated even
     * on duplicates, so a burst extends the window: requests at 0, 4000 and 8000 ms give false,
     * true, true.
     */
    private fun isDuplicateDownloadRequest(rawUrl: String): Boolean {
        val normalizedUrl = resolveUpdateUrl(rawUrl)
        val nowMs = SystemClock.elapsedRealtime()
        val isRepeatedSameUrlRequest =
            lastDownloadRequestUrl == normalizedUrl &&
                nowMs - lastDownloadRequestAtMs < DUPLICATE_DOWNLOAD_WINDOW_MS

        lastDownloadRequestUrl = normalizedUrl
        lastDownloadRequestAtMs = nowMs
        return isRepeatedSameUrlRequest
    }

    private fun clearPreviousApkDownloads(downloadManager: DownloadManager, currentFileName: String) {
        val downloadsDir = @Suppress("DEPRECATION")
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            ?: return

        // Lowercased and deduplicated, so a current name of "HVH-Website.apk" leaves a single
        // target.
        val targets = listOf(currentFileName, DEFAULT_APK_FILE_NAME)
            .map { it.lowercase() }
            .distinct()

        val prefs = getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE)
        // Stored entries that are not numbers are dropped.
        val trackedIds = prefs.getStringSet(PREF_TRACKED_DOWNLOAD_IDS, emptySet())
            .orEmpty()
            .mapNotNull { it.toLongOrNull() }

        // Removing tracked ids from DownloadManager also deletes their downloaded files; errors
        // are swallowed, as in every pass here.
        if (trackedIds.isNotEmpty()) {
            runCatching {
                downloadManager.remove(*trackedIds.toLongArray())
            }
        }

        val downloadIdsToRemove = mutableListOf<Long>()
        // Second pass: any download whose title or local file name matches a target, including
        // ones this app did not track.
        runCatching {
            downloadManager.query(DownloadManager.Query())?.use { cursor ->
                val idColumn = cursor.getColumnIndex(DownloadManager.COLUMN_ID)
                val titleColumn = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)
                val localUriColumn = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)

                while (cursor.moveToNext()) {
                    // Missing columns give empty strings, which never match a target.
                    val title = (if (titleColumn >= 0) cursor.getString(titleColumn) else null).orEmpty()
                    val localUri = (if (localUriColumn >= 0) cursor.getString(localUriColumn) else null).orEmpty()
                    val normalizedTitle = title.lowercase()
                    val normalizedLocalName = Uri.parse(localUri).lastPathSegment.orEmpty().lowercase()

                    // With target "hvh-website.apk", "HVH-Website (2).apk" matches after
                    // lowercasing, while "hvh-website-old.apk" does not.
                    val shouldRemove = targets.any { target ->
                        val base = target.removeSuffix(".apk")
                        normalizedTitle == target ||
                            normalizedLocalName == target ||
                            (normalizedTitle.startsWith("$base (") && normalizedTitle.endsWith(").apk")) ||
                            (normalizedLocalName.startsWith("$base (") && normalizedLocalName.endsWith(").apk"))
                    }

                    if (shouldRemove && idColumn >= 0) {
                        downloadIdsToRemove += cursor.getLong(idColumn)
                    }
                }
            }
        }

        if (downloadIdsToRemove.isNotEmpty()) {
            runCatching { downloadManager.remove(*downloadIdsToRemove.toLongArray()) }
        }

        // Third pass deletes regular .apk files in Downloads that match by the same name rule,
        // even ones DownloadManager does not list.
        downloadsDir.listFiles()?.forEach { file ->
            if (!file.isFile) return@forEach
            val name = file.name.lowercase()
            if (!name.endsWith(".apk")) return@forEach

            val shouldDelete = targets.any { target ->
                val base = target.removeSuffix(".apk")
                name == target || (name.startsWith("$base (") && name.endsWith(").apk"))
            }

            if (shouldDelete) {
                runCatching { file.delete() }
            }
        }

        // The tracked set and the pending-install slot are cleared because their downloads were
        // just removed; this also drops any install still pending from an earlier download.
        prefs.edit()
            .remove(PREF_TRACKED_DOWNLOAD_IDS)
            .remove(PREF_PENDING_INSTALL_DOWNLOAD_ID)
            .apply()
    }

    /**
     * Idempotent: a second call while a receiver is held does nothing.
     */
    private fun registerDownloadCompleteReceiver() {
        if (downloadCompleteReceiver != null) return

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                // -1 marks a missing extra; untracked ids, such as other apps' downloads or
                // non-APK ones, are ignored.
                if (downloadId <= 0L || !isTrackedDownloadId(downloadId)) return
                handleTrackedDownloadCompleted(downloadId)
            }
        }

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Android 13+ takes an explicit export flag for runtime receivers; exported lets the
        // system's completion broadcast reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(receiver, filter)
        }
        downloadCompleteReceiver = receiver
    }

    private fun handleTrackedDownloadCompleted(downloadId: Long) {
        // Untracked first, so a repeated broadcast for the same id is ignored.
        untrackDownloadId(downloadId)

        val downloadManager = getSystemService(DOWNLOAD_SERVICE) as? DownloadManager ?: return
        val query = DownloadManager.Query().setFilterById(downloadId)

        downloadManager.query(query)?.use { cursor ->
            if (!cursor.moveToFirst()) return

            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    // The id is stored before launching so onResume can still install it if the
                    // permission screen takes the user away.
                    savePendingInstallDownloadId(downloadId)
                    if (canInstallPackagesNow()) {
                        schedulePendingApkLaunch()
                    } else {
                        promptForInstallPermission()
                    }
                }

                DownloadManager.STATUS_FAILED -> {
                    clearPendingInstallDownloadId()
                    // Posted to the UI thread before the toast is shown.
                    runOnUiThread {
                        Toast.makeText(this, "HVH download failed. Try the update again.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun maybeLaunchPendingDownloadedApk() {
        val downloadId = getPendingInstallDownloadId()
        // Needs both a pending id above zero and install permission.
        if (downloadId <= 0L || !canInstallPackagesNow()) return

        val downloadManager = getSystemService(DOWNLOAD_SERVICE) as? DownloadManager ?: return
        val uri = downloadManager.getUriForDownloadedFile(downloadId) ?: return

        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            // The content URI from DownloadManager is passed with a read grant so the installer
            // can open the file.
            setDataAndType(uri, APK_MIME_TYPE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        try {
            startActivity(installIntent)
            // The pending slot and retries are cleared only after the installer starts; if no
            // installer is found, the id stays pending for the next attempt.
            clearPendingInstallDownloadId()
            installLaunchHandler.removeCallbacksAndMessages(null)
        } catch (_: ActivityNotFoundException) {
        }
    }

    // Retries the installer launch while a finished download is still pending.
    private fun schedulePendingApkLaunch(attempt: Int = 0) {
        // Cancels any earlier chain so only one retry sequence runs. The first try is at 120 ms
        // and the rest 350 ms apart; attempts 0 to 12 give at most 13 tries, the last about 4320
        // ms in.
        installLaunchHandler.removeCallbacksAndMessages(null)
        val maxAttempts = 12
        installLaunchHandler.postDelayed({
            val pendingDownloadId = getPendingInstallDownloadId()
            maybeLaunchPendingDownloadedApk()

            // Continues only if an id was pending before this try and is still pending after it,
            // so a successful launch ends the chain.
            if (pendingDownloadId > 0L && getPendingInstallDownloadId() > 0L && attempt < maxAttempts) {
                schedulePendingApkLaunch(attempt + 1)
            }
        }, if (attempt == 0) 120L else 350L)
    }

    private fun promptForInstallPermission() {
        // Before Android 8 there is no per-app install setting, and canInstallPackagesNow already
        // returns true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        // Opens this package's unknown-sources screen; after the user returns, onResume retries
        // the launch.
        val settingsIntent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:$packageName")
        )

        try {
            startActivity(settingsIntent)
            Toast.makeText(
                this,
                "Allow installs for HVH, then the update installer will open.",
                Toast.LENGTH_LONG
            ).show()
        } catch (_: ActivityNotFoundException) {
        }
    }

    private fun canInstallPackagesNow(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()
    }

    private fun trackDownloadId(downloadId: Long) {
        val prefs = getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE)
        // Copied into a new mutable set because the set that getStringSet returns must not be
        // modified; ids are stored as strings since preferences hold no long sets.
        val current = prefs.getStringSet(PREF_TRACKED_DOWNLOAD_IDS, emptySet()).orEmpty().toMutableSet()
        current += downloadId.toString()
        prefs.edit().putStringSet(PREF_TRACKED_DOWNLOAD_IDS, current).apply()
    }

    private fun untrackDownloadId(downloadId: Long) {
        val prefs = getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE)
        val current = prefs.getStringSet(PREF_TRACKED_DOWNLOAD_IDS, emptySet()).orEmpty().toMutableSet()
        // Writes only when the id was actually present.
        if (current.remove(downloadId.toString())) {
            prefs.edit().putStringSet(PREF_TRACKED_DOWNLOAD_IDS, current).apply()
        }
    }

    private fun isTrackedDownloadId(downloadId: Long): Boolean {
        return getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE)
            .getStringSet(PREF_TRACKED_DOWNLOAD_IDS, emptySet())
            .orEmpty()
            .contains(downloadId.toString())
    }

    private fun savePendingInstallDownloadId(downloadId: Long) {
        getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE)
            .edit()
            .putLong(PREF_PENDING_INSTALL_DOWNLOAD_ID, downloadId)
            .apply()
    }

    /**
     * -1 means none; callers treat any value at or below zero as no pending install.
     */
    private fun getPendingInstallDownloadId(): Long {
        return getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE)
            .getLong(PREF_PENDING_INSTALL_DOWNLOAD_ID, -1L)
    }

    private fun clearPendingInstallDownloadId() {
        getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE)
            .edit()
            .remove(PREF_PENDING_INSTALL_DOWNLOAD_ID)
            .apply()
    }

    /**
     * Silently does nothing if no app can open the URL.
     */
    private fun openExternalUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
        }
    }

    /**
     * Asked on each onCreate on Android 13+ while the permission is still not granted.
     */
    private fun maybeRequestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

        val permission = Manifest.permission.POST_NOTIFICATIONS
        val alreadyGranted = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        if (!alreadyGranted) {
            notificationPermissionLauncher.launch(permission)
        }
    }

    private fun getInstalledVersionName(): String {
        // versionName can be null; a blank value falls back to a fixed literal.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName?.trim().orEmpty()
        return versionName.ifBlank { "1.11" }
    }

    /**
     * Absolute http(s) URLs pass unchanged; "downloads/x.apk" or "/downloads/x.apk" both become
     * SITE_ORIGIN + "/downloads/x.apk".
     */
    private fun resolveUpdateUrl(downloadUrl: String): String {
        val trimmed = downloadUrl.trim()

        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return trimmed
        }

        val path = if (trimmed.startsWith("/")) trimmed else "/$trimmed"
        return "$SITE_ORIGIN$path"
    }

    private fun isSiteUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val uri = Uri.parse(url)
        val site = Uri.parse(SITE_ORIGIN)
        return uri.scheme.equals(site.scheme, ignoreCase = true) &&
            uri.host.equals(site.host, ignoreCase = true) &&
            uri.port == site.port
    }

    /**
     * JavaScript interface calls arrive on a WebView background thread, so work hops to the UI
     * thread because enqueueDownload reads the WebView. The APK type is always passed, so these
     * downloads are always tracked.
     */
    private inner class AppBridge {
        @JavascriptInterface
        fun downloadApk(downloadUrl: String?) {
            runOnUiThread {
                enqueueDownload(
                    downloadUrl,
                    webView.settings.userAgentString,
                    null,
                    APK_MIME_TYPE
                )
            }
        }
    }

    companion object {
        private const val HOME_URL = "https://webapp-host.example/inside.html"
        private const val SITE_ORIGIN = "https://webapp-host.example"
        private const val DIRECT_APK_URL = "https://webapp-host.example/downloads/HVH-Website.apk?v=vc41"
        /**
         * One preferences file holds both the tracked-id set and the pending-install slot.
         */
        private const val UPDATE_PREFS = "hvh_webapp_updates"
        private const val PREF_TRACKED_DOWNLOAD_IDS = "tracked_download_ids"
        private const val PREF_PENDING_INSTALL_DOWNLOAD_ID = "pending_install_download_id"
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        private const val DEFAULT_APK_FILE_NAME = "HVH-Website.apk"
        private const val DUPLICATE_DOWNLOAD_WINDOW_MS = 5000L
    }

}
