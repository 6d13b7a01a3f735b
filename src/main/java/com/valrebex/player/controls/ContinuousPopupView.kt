/*
 * Shows a countdown over the player and runs a callback when the count reaches zero or when the
 * view is tapped. startCountdown stores the callback, shows the starting number and posts a tick
 * every second. cancel removes the pending tick and forgets the callback, and finish runs the
 * callback at most once.
 */
package com.valrebex.player.controls

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shown when a video ends and the next one follows: the next media's title and thumbnail, and the
 * seconds left before it plays. Tapping it plays the next media at once.
 */
class ContinuousPopupView(context: Context) : LinearLayout(context) {

    val thumbnailImageView = ImageView(context)
    private val titleTextView = TextView(context)
    private val remainingTimeTextView = TextView(context)

    private var onRemainingTimeUpdated: ((Int) -> Unit)? = null
    private var onFinished: (() -> Unit)? = null
    private var remainingSeconds = 0

    /**
     * Each tick lowers the count by one and reposts itself while the count is above zero:
     * startCountdown(5) shows 5, then 4, 3, 2, 1 and 0 a second apart, and finishes five seconds
     * after the start.
     */
    private val tick = object : Runnable {
        override fun run() {
            updateRemainingTime(remainingSeconds - 1)
            if (remainingSeconds > 0) {
                postDelayed(this, 1000)
            } else {
                finish()
            }
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(thumbnailImageView)
        addView(titleTextView)
        addView(remainingTimeTextView)
        setOnClickListener { finish() }
    }

    fun setTitle(title: String?) {
        titleTextView.text = title
    }

    fun setOnRemainingTimeUpdatedListener(listener: ((Int) -> Unit)?) {
        onRemainingTimeUpdated = listener
    }

    /**
     * Counts down from [seconds], then calls [onFinished].
     */
    fun startCountdown(seconds: Int, onFinished: () -> Unit) {
        removeCallbacks(tick)
        this.onFinished = onFinished
        updateRemainingTime(seconds)
        postDelayed(tick, 1000)
    }

    fun cancel() {
        removeCallbacks(tick)
        onFinished = null
    }

    private fun updateRemainingTime(seconds: Int) {
        remainingSeconds = seconds
        remainingTimeTextView.text = seconds.toString()
        onRemainingTimeUpdated?.invoke(seconds)
    }

    /**
     * The callback is read before cancel() clears it, so it runs once; a tap when no countdown is
     * running finds null and does nothing.
     */
    private fun finish() {
        val finished = onFinished
        cancel()
        finished?.invoke()
    }
}
