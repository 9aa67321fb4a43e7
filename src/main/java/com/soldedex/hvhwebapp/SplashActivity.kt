/*
 * Shows a branded splash screen for a fixed delay, then hands off to MainActivity. onCreate
 * inflates the layout, colours the system bars, styles the wordmark text and starts a staggered
 * fade-and-rise intro for four views. A main-thread Handler schedules one launch Runnable, and
 * onDestroy cancels it. When the Runnable fires, it forwards this activity's intent extras to the
 * next screen and finishes.
 */
package com.soldedex.hvhwebapp

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

class SplashActivity : AppCompatActivity() {
    companion object {
        /**
         * All intro animations end by about 1020 ms (the logo: 120 ms delay plus 900 ms), so they
         * have finished before the hand-off.
         */
        private const val SPLASH_DURATION_MS = 1_900L
    }

    private val splashHandler = Handler(Looper.getMainLooper())
    /**
     * Held in a field so onDestroy can pass the same instance to removeCallbacks.
     */
    private val launchRunnable = Runnable { openMainScreen() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        applySplashChrome()

        val wordmarkView = findViewById<TextView>(R.id.splashWordmark)
        bindBrandText(wordmarkView)

        val poweredByView = findViewById<TextView>(R.id.splashPoweredBy)
        val logoView = findViewById<ImageView>(R.id.splashLogo)
        val subtitleView = findViewById<TextView>(R.id.splashSubtitle)

        startIntroAnimation(
            poweredByView,
            logoView,
            wordmarkView,
            subtitleView
        )
        // If the activity is destroyed first, for example on rotation, onDestroy cancels this
        // post. Otherwise the old and new instances would each launch MainActivity.
        splashHandler.postDelayed(launchRunnable, SPLASH_DURATION_MS)
    }

    override fun onDestroy() {
        splashHandler.removeCallbacks(launchRunnable)
        super.onDestroy()
    }

    private fun applySplashChrome() {
        val splashBackground = Color.parseColor("#F9FCFF")
        window.statusBarColor = splashBackground
        window.navigationBarColor = splashBackground
        // Light-appearance bars get dark icons, so they stay readable on the splash background set
        // above.
        WindowCompat.getInsetsController(window, window.decorView)?.let { controller: WindowInsetsControllerCompat ->
            controller.isAppearanceLightStatusBars = true
            controller.isAppearanceLightNavigationBars = true
        }
    }

    private fun bindBrandText(wordmarkView: TextView) {
        val wordmark = getString(R.string.splash_brand_wordmark)
        val spannable = SpannableString(wordmark)
        // Only the first "CLOUD" is coloured. The span end adds 5, its length, and a wordmark
        // without it is left uncoloured.
        val cloudStart = wordmark.indexOf("CLOUD")
        if (cloudStart >= 0) {
            spannable.setSpan(
                ForegroundColorSpan(Color.parseColor("#18AEEA")),
                cloudStart,
                cloudStart + 5,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // Prefer the inverted exclamation mark, fall back to the regular one
        val exclamationIndex = wordmark.lastIndexOf('¡').takeIf { it >= 0 }
            ?: wordmark.lastIndexOf('!')
        if (exclamationIndex >= 0) {
            spannable.setSpan(
                ForegroundColorSpan(Color.parseColor("#FFBE17")),
                exclamationIndex,
                exclamationIndex + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        wordmarkView.text = spannable
    }

    private fun startIntroAnimation(
        poweredByView: TextView,
        logoView: ImageView,
        wordmarkView: TextView,
        subtitleView: TextView
    ) {
        val elements = listOf(poweredByView, logoView, wordmarkView, subtitleView)
        elements.forEachIndexed { index, view ->
            view.alpha = 0f
            // Offsets shrink by 5 dp per view: 24, 19, 14 and 9 dp. At density 2 that is 48, 38,
            // 28 and 18 px, so later views rise less.
            view.translationY = (24 - (index * 5)) * resources.displayMetrics.density
        }
        logoView.scaleX = 0.9f
        logoView.scaleY = 0.9f

        poweredByView.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(480L)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()

        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(logoView, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(logoView, View.SCALE_X, 0.9f, 1f),
                ObjectAnimator.ofFloat(logoView, View.SCALE_Y, 0.9f, 1f),
                ObjectAnimator.ofFloat(logoView, View.TRANSLATION_Y, logoView.translationY, 0f)
            )
            // Start delays of 0, 120, 220 and 340 ms reveal the views top to bottom.
            startDelay = 120L
            duration = 900L
            interpolator = OvershootInterpolator(0.85f)
        }.start()

        wordmarkView.animate()
            .alpha(1f)
            .translationY(0f)
            .setStartDelay(220L)
            .setDuration(720L)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()

        subtitleView.animate()
            .alpha(1f)
            .translationY(0f)
            .setStartDelay(340L)
            .setDuration(620L)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }

    private fun openMainScreen() {
        val nextIntent = Intent(this, MainActivity::class.java).apply {
            val extras = intent.extras
            if (extras != null) putExtras(extras)
            // Clearing the task removes the splash from the back stack, so Back from MainActivity
            // does not return here.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(nextIntent)
        // Must follow startActivity to replace the default transition with a cross-fade. finish
        // then closes the splash.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }
}
