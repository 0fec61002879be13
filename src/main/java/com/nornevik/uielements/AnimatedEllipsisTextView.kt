package com.nornevik.uielements

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Animates a trailing ellipsis by reposting a runnable on the main looper every half second until
 * setText is called again.
 */
class AnimatedEllipsisTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    private val animationRateSeconds = .5
    private val maxDots = 3

    private var isRunning = false
    private var numDots = 0
    private var baseText: CharSequence = text
    private val backgroundHandler = Handler(Looper.getMainLooper())

    private lateinit var updateText: Runnable

    init {
        updateText = Runnable {
            // Cycles through 0..maxDots, so with maxDots of 3 the text shows 0, 1, 2, 3 dots and
            // then starts over.
            numDots = (numDots + 1) % (maxDots + 1)
            val dots = ".".repeat(numDots)
            // Calls super.setText so the animation does not reset baseText or cancel itself
            // through the overload below.
            super.setText(baseText.toString() + dots)
            backgroundHandler.postDelayed(updateText, (animationRateSeconds * 1000).toLong())
        }
    }

    fun setText(text: CharSequence, animateEllipsis: Boolean = false) {
        super.setText(text)
        baseText = text

        // Cancels any pending tick first, so repeated calls never stack several animation loops.
        backgroundHandler.removeCallbacks(updateText)
        if (animateEllipsis) {
            updateText.run()
        }
    }
}
